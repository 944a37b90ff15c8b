/*
 * Keeps the user's templates in an in-memory list and publishes each change to it as a State
 * through uiState. The list is replaced from two sources: sync results arriving on
 * TemplateSyncManager's shared event LiveData, and local fetches started by refresh. Both
 * replacements happen on the main thread before a state is posted. Deletes trim the list and post
 * first, then hand the work to the sync manager. observeSyncState must be called to start
 * listening, and onCleared cancels the coroutines and removes the auth listener.
 */
package com.syrerex.features.home.ui.mycontent

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.storage.PreferencesStore
import template.datasource.LocalTemplateDataSource
import app.template.sync.TemplateSyncManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.syrerex.application.state.IdleState
import com.syrerex.application.state.State
import com.syrerex.models.Template
import com.syrerex.models.User
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import util.log.Logger

class MyContentViewModel(
    private val sharedPreferences: PreferencesStore,
    private val localTemplateDataSource: LocalTemplateDataSource,
    internal val templateSyncManager: TemplateSyncManager, // read by ShareTemplateAction
) : ViewModel(), CoroutineScope {

    /**
     * With no dispatcher in this context, a bare launch runs on Dispatchers.Default. SupervisorJob
     * keeps one failing coroutine from cancelling the others.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob()

    /**
     * Written with setValue, so every writer must be on the main thread.
     */
    internal val _uiState = MutableLiveData<State>() // set by ShareTemplateAction
    val uiState: LiveData<State>
        get() = _uiState

    /**
     * Each posted state wraps this same ArrayList object rather than a copy.
     */
    private var templates = ArrayList<Template>()

    // Resets the state and syncs again whenever the signed-in user changes
    private val authStateListener = FirebaseAuth.AuthStateListener {
        _uiState.value = IdleState
        templateSyncManager.sync()
    }

    override fun onCleared() {
        coroutineContext.cancel()
        Firebase.auth.removeAuthStateListener(authStateListener)
    }

    private fun handleSyncState(state: State) {
        // Any sync state other than these two is ignored.
        when (state) {
            is TemplateSyncManager.SyncStarted -> _uiState.value = UserTemplatesSyncing(templates)
            is TemplateSyncManager.Synced -> {
                templates.clear()
                templates.addAll(state.templates)
                postTemplatesSynced()
            }
        }
    }

    private fun postTemplatesRefreshed() {
        _uiState.value = UserTemplatesRefreshed(templates)
    }

    private fun postTemplatesSynced() {
        _uiState.value = UserTemplatesSynced(templates)
    }

    fun deleteTemplate(template: Template) {
        // remove matches by equals and drops only the first equal element.
        templates.remove(template)
        postTemplatesSynced()
        templateSyncManager.deleteTemplate(template)
    }

    fun deleteTemplates(templates: List<Template>) {
        // removeAll drops every element equal to any given template.
        this.templates.removeAll(templates)
        postTemplatesSynced()
        templateSyncManager.deleteTemplates(templates)
    }

    fun observeSyncState(owner: LifecycleOwner) {
        // Each call registers the listener again, and onCleared removes it once.
        Firebase.auth.addAuthStateListener(authStateListener)

        TemplateSyncManager.SyncEvents.syncEvents.observe(owner) { state ->
            handleSyncState(state)
        }
    }

    fun getBatchModeImageUris(): ArrayList<Uri> {
        val uris = ArrayList<Uri>()
        // A stored value of "a,,b" splits into "a", "", "b", giving two Uris; an empty value gives
        // an empty list.
        sharedPreferences.getString("BatchModeImages", "")?.let {
            for (imageUri in it.split(",")) {
                if (imageUri.isNotEmpty()) {
                    uris.add(Uri.parse(imageUri))
                }
            }
        }
        return uris
    }

    fun refresh() {
        // Fetching runs off the main thread; only the list update switches to Main.
        launch {
            val allTemplates = localTemplateDataSource.fetchTemplates().await()

            // The list is changed on the main thread, where syncs and deletes change it too.
            launch(Dispatchers.Main) {
                templates.clear()
                templates.addAll(allTemplates)
                postTemplatesRefreshed()
            }
        }
    }

    // The callback runs on the main thread whether or not the check succeeded
    fun checkTemplateData(template: Template, callback: () -> Unit) {
        // The outcome of updateTemplate is not passed to the callback; it only signals completion.
        launch {
            try {
                localTemplateDataSource.updateTemplate(template, false, null).await()
                launch(Dispatchers.Main) {
                    callback()
                }
            } catch (exception: Exception) {
                Logger.error("Check template data: ${exception.message}")
                exception.printStackTrace()
                launch(Dispatchers.Main) {
                    callback()
                }
            }
        }
    }

    fun duplicateTemplate(template: Template) {
        launch {
            try {
                localTemplateDataSource.reloadTemplate(template).await()
            } catch (exception: Exception) {
                // Without its files (offline, say) the template is not copied.
                Logger.error("Duplicate template: ${exception.message}")
                // Skips both refresh and sync.
                return@launch
            }
            // refresh starts its own coroutine and returns at once, so sync below starts before
            // the refreshed list is posted.
            refresh()
            templateSyncManager.sync()
        }
    }

    fun syncTemplates() {
        templateSyncManager.sync()
    }

    object Idle : State()
    data class UserTemplatesSyncing(val templates: List<Template>) : State()
    data class UserTemplatesSynced(val templates: List<Template>) : State()
    data class UserTemplatesRefreshed(val templates: List<Template>) : State()
    data class UserTemplateReadyForBatchMode(val template: Template) : State()
    data class UserTemplateShareLinkCreated(val link: String) : State()

    companion object {

        /**
         * A member of the companion, so it is only callable where the companion's members are in
         * scope. It sets the shared User field before posting the state, and must run on the main
         * thread because of setValue.
         */
        fun MyContentViewModel.selectTemplateForBatchMode(template: Template) {
            User.templateSourceIdForBatchMode = template.id
            _uiState.value = UserTemplateReadyForBatchMode(template)
        }
    }

}
