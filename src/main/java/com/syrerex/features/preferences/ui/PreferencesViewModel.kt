/*
 * Backs the preferences screen. It stores the export format as a string in a preferences store,
 * forwards data deletion to a data manager, and signs the user out, reporting the sign-out through
 * a LiveData state that the fragment observes.
 */
package com.syrerex.features.preferences.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.syrerex.application.state.State
import com.syrerex.models.ImageFormat
import com.syrerex.models.User
import app.storage.PreferencesStore
import app.template.sync.DataManager
import app.template.sync.TemplateSyncManager
import template.datasource.LocalTemplateDataSource
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PreferencesViewModel(
    private val dataManager: DataManager,
    private val sharedPreferencesUtil: PreferencesStore,
    private val localTemplateDataSource: LocalTemplateDataSource,
    private val templateSyncManager: TemplateSyncManager,
) : ViewModel() {
    object LoggedOut : State()

    private val state = MutableLiveData<State>()

    fun getState(): LiveData<State> {
        return state
    }

    /**
     * Compares the stored string with each format's toString. The empty default, or any unknown
     * value, falls through to PNG, so with nothing stored this returns PNG.
     */
    fun getExportType(): ImageFormat {
        val exportTypeString =
            sharedPreferencesUtil.getString("ExportType", "")
        when (exportTypeString) {
            ImageFormat.JPG.toString() -> return ImageFormat.JPG
            ImageFormat.PNG.toString() -> return ImageFormat.PNG
        }
        return ImageFormat.PNG
    }

    fun setExportType(exportType: ImageFormat) {
        sharedPreferencesUtil.putString(
            "ExportType",
            exportType.toString()
        )
    }

    fun deleteAllData() {
        dataManager.clearData()
    }

    fun logoutUser() {
        Firebase.auth.signOut()
        // Set before the background work starts, so observers learn of the sign-out at once.
        state.value = LoggedOut
        // Deletion is awaited before the sync date is cleared and the sync starts, so the sync
        // runs against an emptied templates directory with no last sync date.
        GlobalScope.launch {
            localTemplateDataSource.deleteTemplatesDirectory().await()
            User.lastSyncDate = null
            templateSyncManager.sync()
        }
    }
}
