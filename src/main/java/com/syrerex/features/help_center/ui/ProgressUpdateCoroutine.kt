/*
 * Writes the player's current position in milliseconds into the progress bar, waits 20 ms, then
 * calls startPlaybackIfResumed on the activity.
 */
package com.syrerex.features.help_center.ui

import android.widget.ProgressBar
import com.syrerex.editorphotoscamera.R
import kotlinx.coroutines.delay

internal suspend fun VideoPlayerActivity.updateProgress() {

    this.player?.let {
        this.findViewById<ProgressBar>(R.id.video_player_progress).progress =
            it.currentPosition.toInt()
    }

    delay(20L)

    startPlaybackIfResumed()
}
