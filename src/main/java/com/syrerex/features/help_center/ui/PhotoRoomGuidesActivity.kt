/*
 * Shows help videos as cards in a two-column grid, driven by the states that HelpCenterViewModel
 * emits. onCreate installs an empty adapter, starts observing the video state and then asks the
 * view model to load. renderState switches the screen between a progress bar, the card list and an
 * error emoji with a message. Each card gets a thumbnail callback and the shared storage
 * reference. A pending cell set from outside gets its enter callback run once, when the activity's
 * enter animation finishes.
 */
package com.syrerex.features.help_center.ui

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager

import app.imageutil.fadeIn
import app.imageutil.fadeOut
import app.storage.StorageLocation

import com.syrerex.application.state.State
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.help_center.data.cell.HelpVideoCell
import com.syrerex.features.help_center.data.model.HelpVideo
import com.syrerex.features.home.data.getErrorEmoji
import com.syrerex.features.home.data.getErrorMessage
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CoreAdapter

import kotlinx.android.synthetic.main.photoroom_guides_activity.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class PhotoRoomGuidesActivity : AppCompatActivity() {

    /**
     * Resolved lazily through Koin's viewModel delegate, so the first use in onCreate creates or
     * fetches the lifecycle-scoped instance.
     */
    private val viewModel: HelpCenterViewModel by viewModel()
    /**
     * Its onEnterComplete callback runs at most once, in onEnterAnimationComplete, after which the
     * reference is dropped.
     */
    internal var pendingVideo: HelpVideoCell? = null
    private var adapter: CoreAdapter? = null
    private val guideRef = StorageLocation.GENERIC.reference
    /**
     * Reused card buffer that is cleared and refilled on each loaded state before it goes to the
     * adapter.
     */
    private val videoCards = ArrayList<CellItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.photoroom_guides_activity)

        findViewById<AppCompatImageView>(R.id.photoroom_guides_toolbar_back).setOnClickListener { finish() }

        // Two columns per row.
        val layoutManager = GridLayoutManager(this, 2)
        adapter = CoreAdapter(this, ArrayList())
        photoroom_guides_recycler_view.apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            this.adapter = this@PhotoRoomGuidesActivity.adapter
        }

        // The observer is registered before loading starts and is tied to this activity's
        // lifecycle, so states stop arriving once it is destroyed.
        viewModel.getVideoState().observe(this, Observer(::renderState))
        viewModel.loadVideos()
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        // Clearing the reference afterwards means a later enter animation won't run the same
        // callback again.
        pendingVideo?.onEnterComplete?.invoke()
        pendingVideo = null
    }

    /**
     * A null state or any other State subtype matches no branch and leaves the screen unchanged.
     */
    private fun renderState(state: State?) {
        when (state) {
            is HelpCenterViewModel.VideoListLoading -> {
                photoroom_guides_progress_bar.fadeIn(duration = 300)
            }
            is HelpCenterViewModel.HelpVideoListLoaded -> {
                val videoList = state.videoList
                photoroom_guides_progress_bar.fadeOut()
                photoroom_guides_error_title.fadeOut()
                photoroom_guides_error_message.fadeOut()

                // Cleared first so that a repeated load replaces the cards rather than appending
                // duplicates.
                videoCards.clear()

                videoList.forEach { video: HelpVideo ->
                    val videoCard = HelpVideoCell(video)
                    videoCard.onThumbnailBound = GuidesVideoCardClickHandler(this, videoCard, video)
                    videoCard.storageRef = guideRef
                    videoCards.add(videoCard)
                }

                adapter?.updateCells(videoCards)
            }
            is HelpCenterViewModel.HelpVideoListError -> {
                val exception = state.exception

                photoroom_guides_progress_bar.fadeOut()
                // The title view shows an emoji for the exception, and the message view shows the
                // localized text.
                photoroom_guides_error_title.text = exception.getErrorEmoji()
                photoroom_guides_error_message.text = exception.getErrorMessage(this)
                photoroom_guides_error_title.fadeIn()
                photoroom_guides_error_message.fadeIn()
            }
        }
    }

    companion object {
        const val defaultIndex = 0
    }
}
