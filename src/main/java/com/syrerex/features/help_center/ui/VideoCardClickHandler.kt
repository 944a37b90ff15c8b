/*
 * Handles a tap on a help-video thumbnail by opening VideoPlayerActivity with a shared-element
 * transition from the card. It marks the tapped cell as pending on HelpCenterActivity and passes
 * the title and URL as intent extras. The thumbnail bitmap goes through the player's static slot
 * instead of the intent. An analytics event keyed by the video's id is logged last.
 */
package com.syrerex.features.help_center.ui

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Pair
import android.view.View

import androidx.cardview.widget.CardView

import app.analytics.AnalyticsTracker

import com.syrerex.features.help_center.data.cell.HelpVideoCell
import com.syrerex.features.help_center.data.model.HelpVideo

internal class VideoCardClickHandler(
        private val activity: HelpCenterActivity,
        private val videoCard: HelpVideoCell,
        private val video: HelpVideo) : (Uri, CardView, Bitmap?) -> Unit {
    override fun invoke(uri: Uri, view: CardView, bitmap: Bitmap?) {
        HelpCenterActivity.setPendingCell(activity, videoCard)
        val intent = Intent(activity, VideoPlayerActivity::class.java)
        intent.putExtra("INTENT_VIDEO_TITLE", video.getLocalizedTitle())
        intent.putExtra("INTENT_VIDEO_URL", uri.toString())
        // Set before startActivity so the bitmap is already in place when the player's onCreate
        // reads it.
        VideoPlayerActivity.setSharedBitmap(bitmap)
        activity.startActivity(intent,
                ActivityOptions.makeSceneTransitionAnimation(activity, Pair.create<View, String>(view, "videoCardView")).toBundle())

        AnalyticsTracker.instance.logEvent("Help Center:Start Viewing", mapOf("Video" to video.id))
    }
}
