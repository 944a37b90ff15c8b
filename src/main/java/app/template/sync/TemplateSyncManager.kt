/*
 * Coordinates deleting, sharing and syncing templates between a local and a remote template data
 * source, and publishes progress through LiveData events. The delete methods mark templates as
 * pending deletion, save them locally, then call sync(), which runs InternalSyncCoroutine and
 * posts Synced with the locally stored templates. The share methods work on a copy of the input,
 * poll while isSyncing is true, map old ids to new ones through idMapping, and clear isPrivate
 * before asking a data source for the sharing Uri. idMapping and currentTemplateId live in the
 * companion, so every instance shares them.
 */
package app.template.sync

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import util.log.Logger
import com.syrerex.application.state.State
import com.syrerex.features.home.data.RemoteTemplateDataSource
import com.syrerex.models.Template
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import template.datasource.LocalTemplateDataSource

class TemplateSyncManager(
    internal val localTemplateDataSource: LocalTemplateDataSource,
    internal val remoteTemplateDataSource: RemoteTemplateDataSource,
) {

    companion object {
        /**
         * Keyed by the new id with the old id as value, so the share methods search values to turn
         * a template's old id into its new one.
         */
        val idMapping = hashMapOf<String, String>()
        var currentTemplateId = ""

        /**
         * Since events are sent with postValue, a value posted moments ago may not be visible here
         * yet.
         */
        fun isStarted(): Boolean = SyncEvents.syncEvents.value == SyncStarted

        fun setActiveTemplate(templateId: String) {
            currentTemplateId = templateId
        }

        fun onTemplateCreated(oldId: String, newId: String) {
            Logger.info("✍️ Template created: $oldId => $newId")
            idMapping[newId] = oldId
            SyncEvents.templateEvents.postValue(TemplateCreated(oldId, newId))
        }
    }

    object SyncEvents {
        val syncEvents = MutableLiveData<State>()
        val templateEvents = MutableLiveData<State>()
    }

    object SyncStarted : State()
    data class Synced(val templates: List<Template>) : State()
    data class TemplateCreated(val oldId: String, val newId: String) : State()

    internal var isSyncing = false
        set(value) {
            field = value
            if (value) {
                SyncEvents.syncEvents.postValue(SyncStarted)
            }
        }


    fun deleteTemplate(template: Template) {
        GlobalScope.launch {
            // The flag is set on the caller's own instance before it is saved.
            template.isPendingDeletion = true
            localTemplateDataSource.syncTemplate(template).await()
            sync()
        }
    }

    fun deleteTemplates(templates: List<Template>) {
        GlobalScope.launch {
            templates.forEach {
                it.isPendingDeletion = true
                // Each save is awaited in turn, so sync() starts only after every template has
                // been stored.
                localTemplateDataSource.syncTemplate(it).await()
            }
            sync()
        }
    }

    suspend fun shareTemplateAsync(input: Template): Deferred<Uri?> = coroutineScope {
        async {
            var template = input.copy()
            if (isSyncing) {
                // Because we need the template to be in sync we'll wait until sync is done.
                var count = 0
                // count grows by 1000 per one-second wait, so after 29 waits count is 29000, 29000
                // / 1000 is 29, and the loop stops.
                while (isSyncing && count / 1000 < 29) {
                    delay(1000)
                    count += 1000
                }
                if (count / 1000 >= 29) {
                    Logger.error("Timeout when creating a share link")
                    return@async null
                }
                // During the sync the template may have been given a new id, so the id is mapped
                // forward and the refreshed copy is loaded from local storage.
                idMapping.filterValues { it == template.id }.keys.firstOrNull()?.let { id ->
                    template.id = id
                }
                localTemplateDataSource.fetchTemplate(template.id).await()?.let { t ->
                    template = t
                }
            }
            // Here if the template is already remote then we can share directly.
            if (!template.isPrivate) {
                return@async template.sharingUri
            }
            template.isPrivate = false
            // A null result from the remote source yields a null Uri.
            val updated = remoteTemplateDataSource.updateTemplateWithoutDataAsync(template).await()
            return@async updated?.sharingUri
        }
    }

    suspend fun shareEditTemplateAsync(input: Template, bitmap: Bitmap): Deferred<Uri?> = coroutineScope {
        async {
            val template = input.copy()
            if (isSyncing) {
                // Because we need the template to be in sync we'll wait until sync is done.
                var count = 0
                while (isSyncing && count / 1000 < 29) {
                    delay(1000)
                    count += 1000
                }
                if (count / 1000 >= 29) {
                    Logger.error("Timeout when creating a share link")
                    return@async null
                }
            }

            // Here the id is mapped whether or not a sync was running, and the template is not
            // reloaded from local storage.
            idMapping.filterValues { it == template.id }.keys.firstOrNull()?.let { id ->
                template.id = id
            }

            template.isPrivate = false
            val updated = localTemplateDataSource.saveTemplateData(template, bitmap).await()

            // Here if the template is already remote then we can edit directly.
            if (updated.localState != Template.LocalState.CREATE) {
                remoteTemplateDataSource.updateTemplateAsync(updated).await()
                return@async updated.sharingUri
            }

            remoteTemplateDataSource.createRemoteTemplateAsync(updated).await()

            // If a new id was recorded for this template, the Uri is built from it; otherwise the
            // saved template's sharingUri is returned.
            val id = idMapping.filterValues { it == updated.id }.keys.firstOrNull()
            return@async when {
                id == null -> updated.sharingUri
                else -> Uri.parse("https://app.example").buildUpon()
                    .appendPath(id).build()
            }
        }
    }

    fun sync() {
        GlobalScope.launch {
            // coroutineScope waits for any children launched in its scope before returning, and
            // only then is the value returned by execute awaited.
            coroutineScope { InternalSyncCoroutine(this@TemplateSyncManager).execute(this) }.await()
            // If isSyncing is still true after the run, no Synced event is posted.
            if (isSyncing) return@launch // Skip sync it is already in progress
            val templates = localTemplateDataSource.fetchTemplates().await()
            SyncEvents.syncEvents.postValue(Synced(templates))
        }
    }
}
