/*
 * Plays one help video with ExoPlayer, entering through a shared-element transition from its
 * thumbnail. onCreate postpones the enter transition until the static bitmap is shown, reads the
 * URL and title from the intent, builds the player with state listeners and attaches the media.
 * onResume seeks to the saved position and plays, and onPause stores the position and pauses. When
 * the player is ready, a coroutine copies the position into the progress bar every 100 ms.
 * Playback end or back press fades the thumbnail back in before finishing after the transition.
 */
package com.syrerex.features.help_center.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import app.imageutil.dpToPx
import app.imageutil.fadeIn
import app.imageutil.fadeOut

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.LineBackgroundHighlightSpan

import kotlinx.android.synthetic.main.video_player_activity.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VideoPlayerActivity : AppCompatActivity() {

    internal var player: SimpleExoPlayer? = null
    private var playbackPosition: Long = 0
    private var isResumed = false
    private var progressJob: Job? = null
    /**
     * Starts empty so onCreate reads the intent extras, and a missing URL extra leaves it null.
     */
    private var videoUrl: String? = ""
    private var videoTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_player_activity)

        // Prepare state transitions
        supportPostponeEnterTransition()

        // Runs once the lifecycle reaches CREATED and releases the postponed enter transition
        // after the thumbnail is set. Without this step the transition would stay postponed.
        lifecycleScope.launchWhenCreated {
            video_player_image.setImageBitmap(sharedBitmap)
            supportStartPostponedEnterTransition()
        }

        // Get state from intent
        if (videoUrl.isNullOrEmpty()) {
            videoUrl = intent.getStringExtra("INTENT_VIDEO_URL")
            videoTitle = intent.getStringExtra("INTENT_VIDEO_TITLE") ?: ""
        }

        // Show loading
        video_player_loading.fadeIn(toAlpha = 0f, duration = 300)
        video_player_gradient.fadeOut(duration = 300)

        player = SimpleExoPlayer.Builder(this).build().apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_READY -> {
                            video_player_loading.fadeOut()
                            // Playback itself follows playWhenReady from onResume, and the ready
                            // state only starts progress polling.
                            startPlaybackIfResumed()
                        }
                        Player.STATE_ENDED -> {
                            // Clearing the flag keeps startPlaybackIfResumed from launching
                            // polling again while the screen animates out.
                            isResumed = false
                            animateOutAndFinish()
                        }
                    }
                }
            })
            // Shows the player view over the thumbnail and sets the progress range once ready.
            addListener(PlayerStateListener(this@VideoPlayerActivity))
        }

        // Setup video title
        val paddingPx8dp = 8.dpToPx
        video_player_title.setShadowLayer(paddingPx8dp.toFloat(), 0f, 0f, Color.TRANSPARENT)
        video_player_title.setPadding(paddingPx8dp, paddingPx8dp, paddingPx8dp, paddingPx8dp)
        val spannableTitle = SpannableString(videoTitle)
        // The highlight covers the whole title, from 0 to its length, using the primary color and
        // 8dp padding.
        spannableTitle.setSpan(LineBackgroundHighlightSpan(getColor(R.color.colorPrimary), paddingPx8dp), 0, spannableTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        video_player_title.text = spannableTitle
        video_player_title.fadeIn(toAlpha = 0f, duration = 300)

        // Initialize player view
        video_player_player_view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        video_player_player_view.hideController()
        // The view gets the player and media only when a URL was read, and the true flag resets
        // the position for the new item.
        videoUrl?.let {
            video_player_player_view.player = player
            video_player_player_view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
            player?.setMediaItem(MediaItem.fromUri(it), true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
    }

    override fun onBackPressed() {
        animateOutAndFinish()
    }

    // The end of playback as the inline listener handles it, for PlayerStateListener.
    internal fun markPaused() {
        isResumed = false
    }

    internal fun closeActivity() = animateOutAndFinish()

    private fun animateOutAndFinish() {
        // Playback stops first so the video doesn't keep playing during the exit.
        // finishAfterTransition runs only after the thumbnail has faded in and the player view is
        // gone, so the return transition animates the thumbnail.
        player?.playWhenReady = false
        video_player_title.fadeOut()
        video_player_loading.fadeOut()

        // Animate elements in/out
        video_player_progress.fadeOut()
        video_player_gradient.fadeIn()
        video_player_image.fadeIn { video_player_player_view.visibility = View.GONE; finishAfterTransition() }
    }

    internal fun startPlaybackIfResumed() {
        // A ready state reached while paused starts no polling.
        if (!isResumed) return

        // Any earlier poller is cancelled so repeated ready states never run two loops.
        progressJob?.cancel()
        // The job is bound to lifecycleScope, so it ends on destroy. Each tick writes the position
        // in milliseconds as an Int, for example 12500 after 12.5 s, and shows 0 when there is no
        // player.
        progressJob = lifecycleScope.launch(Dispatchers.Main) {
            while (isActive) {
                video_player_progress.progress = player?.currentPosition?.toInt() ?: 0
                delay(100)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Saved so that onResume can seek back, and a missing player stores 0.
        playbackPosition = player?.currentPosition ?: 0
        player?.playWhenReady = false
        isResumed = false
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A missing key reads as 0, so a restore without a saved value seeks to the start.
        savedInstanceState.getLong("BUNDLE_CURRENT_POSITION").apply {
            playbackPosition = this
            player?.seekTo(player?.currentWindowIndex ?: 0, playbackPosition)
        }
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        player?.apply {
            playWhenReady = true
            // The seek happens before prepare, so preparation starts at the stored position, for
            // example 12000 ms after a pause at 12 s.
            seekTo(player?.currentWindowIndex ?: 0, playbackPosition)
            prepare()
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // This is the value that onRestoreInstanceState reads back after the activity is
        // recreated.
        savedInstanceState.putLong("BUNDLE_CURRENT_POSITION", player?.currentPosition ?: 0)
    }

    companion object {
        /**
         * A single slot shared by all instances that keeps the last bitmap until it is replaced.
         */
        private var sharedBitmap: Bitmap? = null

        fun setSharedBitmap(bitmap: Bitmap?) {
            sharedBitmap = bitmap
        }

        fun getSharedBitmap(): Bitmap? {
            return sharedBitmap
        }
    }
}
