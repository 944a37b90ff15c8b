/*
 * Binds an ImageItem cell to a batch-mode row and ignores any other cell type. The overlay,
 * loader, checked marker and ready icon are shown or hidden from the item's selectable, loading,
 * checked and visible flags. The image is then loaded with a fade and a 4dp corner radius, and a
 * tap on it is routed to ImageItemClickListener for this cell.
 */
package com.syrerex.features.template_edit.ui.view

import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import app.imageutil.dpToPx
import app.imageutil.loadImage
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.listitems.ImageItem
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder

class BatchModeViewHolder(itemView: View) :CellViewHolder(itemView){

    override fun bind(cell: CellItem) {
        if (cell !is ImageItem)return
        // Clears the background before the image load, so only the loaded image fills the view
        // this bind draws into.
        itemView.findViewById<AppCompatImageView>(R.id.batch_mode_image).background=null
        // The overlay follows selectable, the loader follows loading.
        itemView.findViewById<View>(R.id.batch_mode_overlay).visibility = if(cell.selectable)View.VISIBLE else View.GONE
        itemView.findViewById<ProgressBar>(R.id.batch_mode_loader).visibility = if(cell.loading)View.VISIBLE else View.GONE
        itemView.findViewById<View>(R.id.batch_mode_selected).visibility = if(cell.checked)View.VISIBLE else View.GONE
        itemView.findViewById<AppCompatImageView>(R.id.batch_mode_icon_ready).visibility = if(cell.visible)View.VISIBLE else View.GONE

        // The image source depends on visible: when the ready icon shows, the image comes from
        // cell.title, otherwise from cell.imageUri. Both calls use the same fade, radius and
        // transition options.
        if (cell.visible) {
            itemView.findViewById<AppCompatImageView>(R.id.batch_mode_image).loadImage(
                cell.title,
                addFade = true,
                enableRadius = true,
                dynamicTransition = true,
                radius = dpToPx(4)
            )
        } else {
            itemView.findViewById<AppCompatImageView>(R.id.batch_mode_image).loadImage(
                cell.imageUri,
                addFade = true,
                enableRadius = true,
                dynamicTransition = true,
                radius = dpToPx(4)
            )
        }
        // Set on every bind, so the listener always holds the cell most recently bound to this
        // holder.
        itemView.findViewById<AppCompatImageView>(R.id.batch_mode_image).setOnClickListener(ImageItemClickListener(cell))
    }

}
