/*
 * Loads the help-video list and sends refund requests, reporting every step as a State on one
 * LiveData. Both flows set a start state on the calling thread, do their work in coroutines tied
 * to a single Job, and switch back to Dispatchers.Main to publish the result. Cancelling that Job
 * in onCleared stops any coroutine still running when the ViewModel is destroyed. Observers have
 * to tell the video states apart from the refund states, because they share the same stream.
 */
package com.syrerex.features.help_center.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.analytics.AnalyticsTracker
import app.billing.SubscriptionManager
import app.exception.RefundFailedException
import com.syrerex.application.state.State
import com.syrerex.features.help_center.data.HelpVideoDataSource
import com.syrerex.features.help_center.data.RefundApi
import com.syrerex.features.help_center.data.model.HelpVideo
import com.syrerex.features.help_center.data.model.RequestRefund
import com.syrerex.models.User
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import util.log.Logger

class HelpCenterViewModel internal constructor(
    private val helpVideoDataSource: HelpVideoDataSource,
    private val refundRetrofitDataSource: RefundApi
) : ViewModel(), CoroutineScope {
    /**
     * The video states and the refund states all go through videoState, so a refund state replaces
     * a loaded list as the current value.
     */
    object VideoListLoading : State()
    data class HelpVideoListLoaded(val videoList: List<HelpVideo>) : State()
    data class HelpVideoListError(val exception: Exception) : State()
    object RefundStarted : State()
    object RefundSuccess : State()
    data class RefundFailed(val exception: Exception) : State()

    /**
     * The context holds only a Job and no dispatcher, so a launch with no dispatcher argument runs
     * on Dispatchers.Default.
     */
    override val coroutineContext: CoroutineContext = Job()

    override fun onCleared() {
        coroutineContext.cancel()
    }

    private val videoState = MutableLiveData<State>()
    fun getVideoState(): LiveData<State> = videoState

    // Highest priority first
    private class VideoPriorityComparator : Comparator<HelpVideo> {
        /**
         * The arguments are swapped so the sort runs in descending order. For example, priorities
         * 1, 5, 3 sort to 5, 3, 1.
         */
        override fun compare(a: HelpVideo, b: HelpVideo): Int =
            compareValues(b.priority, a.priority)
    }

    private fun postVideoListError(exception: Exception) {
        Logger.error(exception)
        // Setting value directly requires the main thread. Its only caller runs it inside
        // launch(Dispatchers.Main).
        videoState.value = HelpVideoListError(exception)
    }

    fun loadVideos() {
        // loadVideos sets value directly, so it must be called from the main thread.
        videoState.value = VideoListLoading
        launch(coroutineContext) {
            try {
                // A failure in await or in the sort reaches the catch below and becomes
                // HelpVideoListError.
                val videos = helpVideoDataSource
                    .getVideoListAsync()
                    .await()
                    .sortedWith(VideoPriorityComparator())
                // The list is built off the main thread, so the LiveData update switches back to
                // Main.
                launch(Dispatchers.Main) {
                    videoState.value = HelpVideoListLoaded(videos)
                }
            } catch (e: Exception) {
                launch(Dispatchers.Main) {
                    postVideoListError(e)
                }
            }
        }
    }

    fun requestRefund() {
        AnalyticsTracker.instance.logEvent("Refund:Start", null)
        // requestRefund sets the value synchronously, so like loadVideos it must be called on the
        // main thread.
        videoState.value = RefundStarted

        val uid = User.uid ?: ""
        val details = RequestRefund(uid)
        // With no dispatcher given, the network call runs on Dispatchers.Default.
        launch {
            try {
                val response = refundRetrofitDataSource.requestRefund(details)
                if (response.result) {
                    launch(Dispatchers.Main) {
                        // RefundSuccess and its analytics event are sent only after the
                        // purchaser-info refresh calls back, not when the API first replies.
                        SubscriptionManager.instance.refreshPurchaserInfo {
                            AnalyticsTracker.instance.logEvent("Refund:Success", null)
                            videoState.value = RefundSuccess
                        }
                    }
                } else {
                    launch(Dispatchers.Main) {
                        // A false result and a thrown exception both report RefundFailedException;
                        // only the exception is logged.
                        videoState.value = RefundFailed(RefundFailedException)
                    }
                }
            } catch (e: Exception) {
                launch(Dispatchers.Main) {
                    Logger.error(e)
                    videoState.value = RefundFailed(RefundFailedException)
                }
            }
        }
    }
}
