/*
 * Binds a help-video cell into a list row. It sets the title and duration text, resolves the
 * video's download URL on an IO coroutine, then loads the thumbnail on the main thread and gives
 * the row's gradient a click listener that carries the cell, URL and bitmap. boundCell holds the
 * last cell bound, so results that arrive late in a recycled row are dropped. Row sizing depends
 * on whether the cell autoplays, and the texts fade in when the cell's enter callback runs.
 */
package com.syrerex.features.help_center.ui.view

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.imageutil.fadeIn
import app.imageutil.loadImage
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.help_center.data.cell.HelpVideoCell
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class HelpVideoViewHolder(itemView: View) : CellViewHolder(itemView) {

    /**
     * Compared by identity inside the coroutine and the image callback. A rebind replaces it, so
     * results for the earlier cell return early.
     */
    private var boundCell: CellItem? = null

    override fun bind(cell: CellItem) {
        boundCell = cell

        if (cell is HelpVideoCell) {
            itemView.findViewById<AppCompatTextView>(R.id.help_center_video_title).text =
                cell.helpVideo.getLocalizedTitle()
            itemView.findViewById<AppCompatTextView>(R.id.help_center_video_duration).text =
                cell.helpVideo.getFormattedDuration()

            // With no storage reference, this bind starts no thumbnail load and sets no click
            // listener.
            cell.storageRef?.let { storageRef ->

                val reference = storageRef.child(cell.helpVideo.path)

                // Resolve the video's download URL, then load its thumbnail on the main thread
                GlobalScope.launch(Dispatchers.IO) {

                    // Any failure while resolving the URL ends the job quietly, and the thumbnail
                    // and click listener stay unset for this bind.
                    val url = try {
                        reference.downloadUrl.await()
                    } catch (e: Exception) {
                        return@launch
                    }
                    // The thumbnail comes from the cell's thumbImage placed in a fixed CDN URL and
                    // passed through RequestInterceptor.redirect, not from the storage reference.
                    val thumbnailUrl = com.shared.network.interceptor.RequestInterceptor.redirect(String.format(
                        "https://cdn.app.example/v1/assets-cached.jpg?path=%s",
                        cell.helpVideo.thumbImage
                    ))

                    // View work has to happen on the main thread, so a second coroutine is started
                    // there.
                    GlobalScope.launch(Dispatchers.Main) {
                        // If the holder was rebound while the URL resolved, this result belongs to
                        // the old cell and is discarded. The same check is made again once the
                        // image has loaded.
                        if (boundCell !== cell) return@launch

                        this@HelpVideoViewHolder.itemView.findViewById<AppCompatImageView>(R.id.help_center_video_image)
                            .loadImage(
                                url = thumbnailUrl,
                                withCache = true,
                                withPlaceholder = true,
                                withCrossFade = true,
                                onImageLoad = { _, bitmap ->
                                    if (boundCell !== cell) return@loadImage

                                    itemView.findViewById<View>(R.id.help_center_video_gradient)
                                        .setOnClickListener(
                                            VideoCellClickListener(
                                                this@HelpVideoViewHolder,
                                                cell,
                                                url,
                                                bitmap
                                            )
                                        )
                                }
                            )
                    }
                }
            }

            // Replaces any earlier callback on this cell. When onEnterComplete is invoked,
            // duration and title fade in after a 150 ms delay.
            cell.onEnterComplete = {
                itemView.findViewById<AppCompatTextView>(R.id.help_center_video_duration)
                    .fadeIn(delay = 150L)
                itemView.findViewById<AppCompatTextView>(R.id.help_center_video_title)
                    .fadeIn(delay = 150L)
            }

            // Autoplay rows fill the parent's height and wrap their width. Other rows fill the
            // width and wrap their height.
            if (cell.autoplay) {

                itemView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                itemView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

            } else {

                itemView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }
}
