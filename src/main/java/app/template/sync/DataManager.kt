/*
 * Wipes the app's locally held data: Glide's memory and disk caches, cached files, stored
 * templates, batch-mode templates and two saved preference keys, then clears the active template.
 */
package app.template.sync

import android.content.Context
import template.datasource.LocalFileDataSource
import template.datasource.LocalTemplateDataSource
import app.storage.PreferencesStore
import com.bumptech.glide.Glide
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DataManager(
    private val context: Context,
    private val localFileDataSource: LocalFileDataSource,
    private val localTemplateDataSource: LocalTemplateDataSource,
    private val sharedPreferencesUtil: PreferencesStore
) {

    fun clearData() {
        // Memory is cleared at once on the calling thread, while the disk work runs in the
        // coroutine below on a background dispatcher.
        Glide.get(context)
            .clearMemory()
        // The rest runs one step after the other in a single background coroutine
        GlobalScope.launch {
            Glide.get(context)
                .clearDiskCache()
            localFileDataSource.clearCacheAsync()
                .await()
            localTemplateDataSource.deleteTemplatesDirectory()
                .await()
            localTemplateDataSource.cleanBatchModeTemplates()
                .await()
            sharedPreferencesUtil.putString("lastSyncDate", null)
            sharedPreferencesUtil.putString("templateIdForBatchMode", null)
            // clearData has already returned by this point, and callers get no handle to await
            // this work or see its failures.
            TemplateSyncManager.setActiveTemplate("")
        }
    }
}
