/*
 * Shows the bitmap held by VideoPlayerActivity in the placeholder image, and only then starts the
 * postponed enter transition.
 */
package com.syrerex.features.help_center.ui

import androidx.appcompat.widget.AppCompatImageView
import com.syrerex.editorphotoscamera.R

internal fun VideoPlayerActivity.showSharedBitmap() {

    this.findViewById<AppCompatImageView>(R.id.video_player_image).setImageBitmap(VideoPlayerActivity.getSharedBitmap())

    startPostponedEnterTransition()
}
