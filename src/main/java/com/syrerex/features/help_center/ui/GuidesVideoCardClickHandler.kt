/*
 * Records the chosen cell on the activity and opens the video player with the card as a shared
 * element.
 */
package com.syrerex.features.help_center.ui

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Pair
import androidx.cardview.widget.CardView
import com.syrerex.features.help_center.data.cell.HelpVideoCell
import com.syrerex.features.help_center.data.model.HelpVideo

/**
 * Remembers the selected cell and starts [VideoPlayerActivity] with a shared-element
 * transition from the clicked card.
 */
class GuidesVideoCardClickHandler(
    private val activity: PhotoRoomGuidesActivity,
    private val category: HelpVideoCell,
    private val video: HelpVideo
) : (Uri, CardView, Bitmap?) -> Unit {
    override fun invoke(videoUri: Uri, cardView: CardView, bitmap: Bitmap?) {
        // This is set before the new activity starts, so the activity holds the selection while
        // the player is open.
        activity.pendingVideo = category
        val intent = Intent(activity, VideoPlayerActivity::class.java)
        intent.putExtra("INTENT_VIDEO_TITLE", video.getLocalizedTitle())
        intent.putExtra("INTENT_VIDEO_URL", videoUri.toString())
        // The thumbnail goes through a static setter, not the intent, so it must be set before
        // startActivity runs.
        VideoPlayerActivity.setSharedBitmap(bitmap)
        // The shared-element name "videoCardView" has to match the transition name of the view in
        // the player activity, or the card will not animate into it.
        activity.startActivity(
            intent,
            ActivityOptions.makeSceneTransitionAnimation(activity, Pair.create(cardView, "videoCardView")).toBundle()
        )
    }
}
