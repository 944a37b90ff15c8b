/*
 * Hosts the help center screen: a horizontal list of help video cells plus rows of support,
 * feedback and subscription links. onCreate builds the views, attaches the listeners and sizes the
 * subscription rows, then registers an observer on the view model's video state and asks it to
 * load videos. Each state, including refund progress, goes through the companion's renderState,
 * which reaches into this activity's private fields. A cell stored through setPendingCell has its
 * onEnterComplete callback run once, when the window's enter animation finishes.
 */
package com.syrerex.features.help_center.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.SubscriptionManager
import app.storage.StorageLocation
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import com.syrerex.application.state.State
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.help_center.data.cell.HelpVideoCell
import com.syrerex.features.home.data.getErrorEmoji
import com.syrerex.features.home.data.getErrorMessage
import com.syrerex.shared.ui.AlertActivity
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CoreAdapter
import org.koin.androidx.viewmodel.ext.android.getViewModel

class HelpCenterActivity : AppCompatActivity() {

    /**
     * The ViewModel holding the business logic.
     */
    private val viewModel by lazy {
        // Created on first access; in onCreate that is the observer registration, since the refund
        // click only touches it when tapped.
        getViewModel<HelpCenterViewModel>()
    }

    /**
     * The Firebase storage reference for thumbnail images.
     */
    private val thumbnailOptions = StorageLocation.GENERIC.reference

    /**
     * The adapter backed by all the cells.
     */
    private var adapter : CoreAdapter? = null

    /**
     * All the cells in the adapter.
     */
    private val cells = arrayListOf<CellItem>()

    /**
     * Cell whose enter callback runs once the enter animation completes.
     */
    private var pendingCell: HelpVideoCell? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.help_center_activity)

        findViewById<AppCompatImageView>(R.id.help_center_toolbar_back).setOnClickListener(HelpCenterCloseClickListener(this))

        // List recycler view
        val layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // The adapter starts empty and is filled only when renderState handles
        // HelpVideoListLoaded.
        val adapter =
            CoreAdapter(
                this,
                ArrayList()
            )
        // Kept in a field so the companion's renderState can reach it; before this point the field
        // is null and renderState's adapter update does nothing.
        this.adapter = adapter
        findViewById<RecyclerView>(R.id.help_center_recycler_view).apply {
            // The list's size does not depend on its contents, since cells are only swapped
            // through the adapter.
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            this.adapter = adapter
        }

        findViewById<AppCompatTextView>(R.id.help_center_more).setOnClickListener(GuidesClickListener(this))
        findViewById<AppCompatTextView>(R.id.help_center_recommend_photoroom).setOnClickListener(
            RecommendClickListener(this)
        )
        findViewById<AppCompatTextView>(R.id.help_center_photoroom_help).setOnClickListener(
            HelpCenterWebClickListener(this)
        )
        // A shared instance is used here instead of one built with this activity, so it does not
        // hold this screen.
        findViewById<AppCompatTextView>(R.id.help_center_photoroom_team).setOnClickListener(
            IntercomClickListener.INSTANCE
        )
        findViewById<AppCompatTextView>(R.id.help_center_cancel_subscription).setOnClickListener(
            ManageSubscriptionClickListener(this)
        )

        // Reads the subscription state once at creation; it is read again only after a successful
        // refund.
        updateSubscriptionViews()

        // State observer
        viewModel.getVideoState().observe(this) { renderState(this, it) }

        // Load videos
        viewModel.loadVideos()
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()

        // Runs the stored callback at most once and then clears it, so a later enter animation
        // does not repeat it; with no pending cell nothing happens.
        pendingCell?.onEnterComplete?.invoke()
        pendingCell = null
    }


    /**
     * Updates subscription views.
     */
    private fun updateSubscriptionViews() {

        // isTrialPeriod, isProActive and isPurchasedWithinWeek are all read from
        // SubscriptionManager inside this block.
        with(SubscriptionManager) {
            // A trial gets its own wording for the cancel link, for example trial users see the
            // trial text while paying users see the plain one.
            val resId = if (isTrialPeriod) {
                R.string.contact_cancel_subscription_trial
            } else {
                R.string.contact_cancel_subscription
            }
            findViewById<AppCompatTextView>(R.id.help_center_cancel_subscription).setText(resId)
            // The cancel link is hidden whenever no pro subscription is active, whatever text it
            // holds.
            findViewById<AppCompatTextView>(R.id.help_center_cancel_subscription).isVisible = isProActive

            // The refund row and its separator are always shown or hidden together, and the click
            // listener is only attached when the purchase falls within the week.
            if (isPurchasedWithinWeek) {
                findViewById<AppCompatTextView>(R.id.help_center_request_refund).isVisible = true
                findViewById<View>(R.id.help_center_request_refund_separator).isVisible = true
                findViewById<AppCompatTextView>(R.id.help_center_request_refund).setOnClickListener {
                    // The outcome comes back as RefundStarted, RefundSuccess or RefundFailed
                    // through the state observer.
                    viewModel.requestRefund()
                }
            } else {
                findViewById<AppCompatTextView>(R.id.help_center_request_refund).isVisible = false
                findViewById<View>(R.id.help_center_request_refund_separator).isVisible = false
            }
        }
    }

    companion object {

        const val DEFAULT_INDEX = 0

        /**
         * Updates the internal pending cell.
         */
        fun setPendingCell(activity: HelpCenterActivity, cell: HelpVideoCell?) {
            // Replaces any earlier pending cell, whose callback then never runs from this
            // activity.
            activity.pendingCell = cell
        }

        /**
         * Renders a given event state.
         */
        fun renderState(activity: HelpCenterActivity, state: State?) {

            // A null state, or any State type not listed, falls through and changes nothing.
            when(state) {
                is HelpCenterViewModel.VideoListLoading -> activity.findViewById<ProgressBar>(R.id.help_center_progress_bar).fadeIn(duration = 300L)
                is HelpCenterViewModel.HelpVideoListLoaded -> {

                    // Hide loading
                    activity.findViewById<ProgressBar>(R.id.help_center_progress_bar).fadeOut()
                    // Error texts from an earlier failed load are hidden once videos arrive.
                    activity.findViewById<AppCompatTextView>(R.id.help_center_error_title).fadeOut()
                    activity.findViewById<AppCompatTextView>(R.id.help_center_error_message).fadeOut()

                    // Convert HelpVideos to HelpVideoCells
                    activity.cells.clear()
                    // The whole list is rebuilt from the loaded videos, discarding the previous
                    // cells, so the order follows state.videoList.
                    for (video in state.videoList) {
                        val cell = HelpVideoCell(video)
                        // The handler is assigned as onThumbnailBound, so it must accept the Uri,
                        // CardView and Bitmap of a bound thumbnail.
                        val handler = VideoCardClickHandler(
                            activity,
                            cell,
                            video
                        )
                        cell.onThumbnailBound = handler
                        // Overrides the cell's default of no autoplay for every loaded video.
                        cell.autoplay = true
                        // Every cell shares the one storage reference held by this activity.
                        cell.storageRef = activity.thumbnailOptions
                        activity.cells.add(cell)
                    }
                    // Does nothing when the adapter has not been created yet.
                    activity.adapter?.updateCells(activity.cells)

                }
                is HelpCenterViewModel.HelpVideoListError -> {

                    // Hide Loading
                    activity.findViewById<ProgressBar>(R.id.help_center_progress_bar).fadeOut()

                    // Show error texts, title is the emoji
                    activity.findViewById<AppCompatTextView>(R.id.help_center_error_title).text = state.exception.getErrorEmoji()
                    // The message needs the activity as a context, while the emoji title does not.
                    activity.findViewById<AppCompatTextView>(R.id.help_center_error_message).text = state.exception.getErrorMessage(activity)

                    // The texts are set before fading in, so the old text is never shown during
                    // the fade.
                    activity.findViewById<AppCompatTextView>(R.id.help_center_error_title).fadeIn()
                    activity.findViewById<AppCompatTextView>(R.id.help_center_error_message).fadeIn()
                }
                is HelpCenterViewModel.RefundStarted -> {
                    // The extra carries the resolved text, not a resource id.
                    val message = activity.getString(R.string.help_center_refund_request)
                    // Opens an alert in loading mode with the loading duration while the refund
                    // request runs.
                    activity.startActivity(
                        Intent(activity, AlertActivity::class.java)
                            .putExtra("INTENT_MESSAGE_RES", message)
                            .putExtra("INTENT_DURATION", AlertActivity.AlertDuration.LOADING.value)
                            .putExtra("INTENT_IS_LOADING", true)
                    )
                }
                is HelpCenterViewModel.RefundSuccess -> {
                    // A success alert shows the animation and stays for the long duration.
                    val message = activity.getString(R.string.help_center_refund_succeeded)
                    activity.startActivity(
                        Intent(activity, AlertActivity::class.java)
                            .putExtra("INTENT_TITLE_ICON_RES", "")
                            .putExtra("INTENT_MESSAGE_RES", message)
                            .putExtra("INTENT_DISPLAY_SUCCESS_ANIMATION", true)
                            .putExtra("INTENT_DURATION", AlertActivity.AlertDuration.LONG.value)
                    )

                    // Refreshes the cancel and refund rows, since the subscription state may have
                    // changed after the refund.
                    activity.updateSubscriptionViews()
                }
                is HelpCenterViewModel.RefundFailed -> {
                    // On failure the error emoji becomes the alert's title icon and the message
                    // comes from the same exception.
                    val title = state.exception.getErrorEmoji()
                    val message = state.exception.getErrorMessage(activity)
                    activity.startActivity(
                        Intent(activity, AlertActivity::class.java)
                            .putExtra("INTENT_TITLE_ICON_RES", title)
                            .putExtra("INTENT_MESSAGE_RES", message)
                            .putExtra("INTENT_DURATION", AlertActivity.AlertDuration.LONG.value)
                    )
                }
            }
        }
    }

}
