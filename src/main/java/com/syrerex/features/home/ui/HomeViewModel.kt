/*
 * Computes a small count badge for the user's local content and publishes it through a LiveData
 * for the UI to observe. Work runs in coroutines tied to a SupervisorJob, which onCleared cancels
 * when it removes the auth listener registered in init.
 */
package com.syrerex.features.home.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.syrerex.application.state.State
import com.syrerex.models.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import template.datasource.LocalTemplateDataSource
import kotlin.coroutines.CoroutineContext

class HomeViewModel(private val localTemplateDataSource: LocalTemplateDataSource) : ViewModel(),
        CoroutineScope {

    /**
     * With only a job and no dispatcher here, plain launch calls run on Dispatchers.Default, and
     * one failed child does not cancel the others.
     */
    override val coroutineContext: CoroutineContext
        get() = supervisorJob

    private var checkingNotification = false
    private val supervisorJob: CoroutineContext = SupervisorJob()
    private val badgeLiveData = MutableLiveData<State>()
    private val authListener = HomeAuthListener(this)

    init {
        Firebase.auth.addAuthStateListener(authListener)
    }

    override fun onCleared() {
        supervisorJob.cancel()
        Firebase.auth.removeAuthStateListener(authListener)
    }

    fun checkMyContentNotification() {

        // Calls made while a check is still running are dropped; the flag is cleared only after
        // the result is posted.
        if (checkingNotification) return

        checkingNotification = true

        launch {
            try {
                var count = 0

                // The count ranges from 0 to 2, for example 2 when logged out with saved templates
                // and batch images, and at most 1 when logged in.
                if (!User.isLogged) {
                    localTemplateDataSource.fetchTemplates().await().also {
                        count += if (it.isNotEmpty()) 1 else 0
                    }
                }

                count += if (localTemplateDataSource.hasBatchModeImages()) 1 else 0

                // LiveData.value must be set on the main thread.
                launch(Dispatchers.Main) {
                    badgeLiveData.value = MyContentBadge(count)
                    checkingNotification = false
                }
            } catch (e: Exception) {
                // Any failure posts a count of 0 and clears the flag, so a later call can try
                // again.
                launch(Dispatchers.Main) {
                    badgeLiveData.value = MyContentBadge(0)
                    checkingNotification = false
                }
            }
        }
    }

    /**
     * Remove all batch mode templates from local
     */
    fun cleanBatchMode() {
        launch { localTemplateDataSource.cleanBatchModeTemplates().await() }
    }

    data class MyContentBadge(val value: Int) : State()

    val badge: LiveData<State>
        get() = badgeLiveData

}
