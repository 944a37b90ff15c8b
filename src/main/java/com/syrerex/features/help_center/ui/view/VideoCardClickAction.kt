/*
 * Click action for a help-video card. When invoked, it passes the resolved video URL, the row's
 * card view and the thumbnail bitmap to the cell's onThumbnailBound callback, if one is set. The
 * cell must be a HelpVideoCell, because any other CellItem makes the cast throw
 * ClassCastException.
 */
package com.syrerex.features.help_center.ui.view

import android.graphics.Bitmap
import android.net.Uri
import androidx.cardview.widget.CardView
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.help_center.data.cell.HelpVideoCell
import com.syrerex.shared.ui.cell.CellItem

class VideoCardClickAction(
    private val cell: CellItem,
    private val url: Uri,
    private val holder: HelpVideoViewHolder,
    private val thumbnail: Bitmap
) : () -> Unit {

    override fun invoke() {
        (cell as HelpVideoCell).onThumbnailBound?.invoke(
            url,
            holder.itemView.findViewById<CardView>(R.id.help_center_video_card_view),
            thumbnail
        )
    }
}
