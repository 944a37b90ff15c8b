/*
 * Wraps a HelpVideo as a HELP_VIDEO list cell, carrying an autoplay flag and two optional
 * callbacks that the screen may assign after construction.
 */
package com.syrerex.features.help_center.data.cell

import android.graphics.Bitmap
import android.net.Uri
import androidx.cardview.widget.CardView
import com.syrerex.features.help_center.data.model.HelpVideo
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

class HelpVideoCell(
    val helpVideo: HelpVideo,
    var autoplay: Boolean = false,
    var onThumbnailBound: ((Uri, CardView, Bitmap) -> Unit)? = null
) : CellItem(CellViewType.HELP_VIDEO) {

    var onEnterComplete: (() -> Unit)? = null

    init {
        // The name is the video id behind a fixed prefix.
        name = "help_video_cell_" + this.helpVideo.id
    }
}
