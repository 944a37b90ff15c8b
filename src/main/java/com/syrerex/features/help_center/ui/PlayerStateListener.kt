/*
 * Handles ExoPlayer playback-state changes for VideoPlayerActivity. When the media is ready, it
 * swaps the placeholder image and loading spinner for the player view and progress bar, sizes the
 * bar to the media duration, and asks the activity to start playback. When playback ends, it marks
 * the activity paused and closes it.
 */
package com.syrerex.features.help_center.ui

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.syrerex.editorphotoscamera.R

class PlayerStateListener(private val activity: VideoPlayerActivity) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {

        // Any other state, such as idle or buffering, leaves the views unchanged.
        when (state) {

            Player.STATE_READY -> {

                activity.findViewById<PlayerView>(R.id.video_player_player_view).visibility =
                    View.VISIBLE
                activity.findViewById<AppCompatImageView>(R.id.video_player_image).fadeOut()
                activity.findViewById<ProgressBar>(R.id.video_player_loading).fadeOut()
                activity.findViewById<ProgressBar>(R.id.video_player_progress).fadeIn(0f)

                activity.player?.let {

                    activity.findViewById<ProgressBar>(R.id.video_player_progress).min = 0
                    // The bar works in milliseconds, the same unit updateProgress writes from
                    // currentPosition, so a 90-second clip gives max 90000.
                    activity.findViewById<ProgressBar>(R.id.video_player_progress).max =
                        it.duration.toInt()

                    activity.startPlaybackIfResumed()
                }
            }
            Player.STATE_ENDED -> {

                activity.markPaused()
                activity.closeActivity()
            }
        }
    }
}
