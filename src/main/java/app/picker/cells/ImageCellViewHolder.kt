/*
 * Shows one gallery image together with its selection state. A full bind loads the thumbnail and
 * sets the listeners, and a payload bind only refreshes the selection look, with animation. The
 * holder stores no selection; every refresh reads the item's enabled, visible and label callbacks
 * at that moment. Selected means a primary-coloured background, the filled selection circle, a
 * counter label and the image scaled to 0.85. Unselected restores light grey, the plain circle,
 * empty text and full scale.
 */
package app.picker.cells

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import app.imageutil.loadImage
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder
import picker.gallery.items.GalleryPickerItem

class ImageCellViewHolder(itemView: View) : CellViewHolder(itemView) {

    /**
     * Applies either look, and animate chooses how. When true, the holder uses 150 ms scale
     * animations from the current scale and fadeIn or fadeOut for the circle. When false, the end
     * values are assigned at once.
     */
    private fun updateSelection(cell: GalleryPickerItem, animate: Boolean) {
        // A missing callback counts as false, so an item without callbacks shows as unselected
        // with its selection circle hidden.
        val isSelected = cell.enabledCallback?.invoke() ?: false
        val isVisible = cell.visibleCallback?.invoke() ?: false

        itemView.findViewById<View>(R.id.image_selection_overlay)
            .visibility = if (isSelected) View.VISIBLE else View.GONE

        itemView.findViewById<AppCompatTextView>(R.id.image_selection_counter)
            .visibility = if (isSelected) View.VISIBLE else View.GONE

        // The circle's visibility comes from visibleCallback, apart from the selected state, so an
        // unselected cell can still show the empty circle. Without animation, alpha is set back to
        // 1 together with VISIBLE, so an earlier alpha change cannot leave it faded.
        if (isVisible) {
            if (animate) {
                itemView.findViewById<AppCompatImageView>(R.id.image_selection).fadeIn()
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.image_selection).visibility =
                    View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.image_selection).alpha = 1f
            }
        } else {
            if (animate) {
                itemView.findViewById<AppCompatImageView>(R.id.image_selection).fadeOut()
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.image_selection).visibility =
                    View.GONE
            }
        }

        if (isSelected) {
            val context = itemView.context
            val colorPrimary = context.getColor(R.color.colorPrimary)

            itemView.findViewById<View>(R.id.image_background).setBackgroundColor(colorPrimary)
            itemView.findViewById<AppCompatImageView>(R.id.image_selection)
                .setBackgroundResource(R.drawable.image_picker_selection_circle_selected)

            // The counter shows whatever labelProvider returns, and with no provider the text is
            // set to null.
            itemView.findViewById<AppCompatTextView>(R.id.image_selection_counter)
                .text = cell.labelProvider?.invoke()

            // For example, selecting a cell at scale 1 animates scaleX and scaleY down to 0.85
            // over 150 ms, and deselecting animates them back to 1.
            if (animate) {
                itemView.findViewById<AppCompatImageView>(R.id.image).run {
                    animate()
                        .scaleX(0.85f)
                        .scaleY(0.85f)
                        .setDuration(150)
                        .setInterpolator(FastOutSlowInInterpolator())
                        .start()
                }
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.image).scaleX = 0.85f
                itemView.findViewById<AppCompatImageView>(R.id.image).scaleY = 0.85f
            }
        } else {
            itemView.findViewById<View>(R.id.image_background).setBackgroundColor(
                itemView.context.getColor(R.color.light_grey)
            )
            itemView.findViewById<AppCompatImageView>(R.id.image_selection)
                .setBackgroundResource(R.drawable.image_picker_selection_circle)

            itemView.findViewById<AppCompatTextView>(R.id.image_selection_counter).text = ""

            if (animate) {
                itemView.findViewById<AppCompatImageView>(R.id.image).run {
                    animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(150)
                        .setInterpolator(FastOutSlowInInterpolator())
                        .start()
                }
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.image).scaleX = 1f
                itemView.findViewById<AppCompatImageView>(R.id.image).scaleY = 1f
            }
        }
    }

    /**
     * A full bind resets image_background to light_grey first, before the selection state sets
     * its colour. Selection is applied without animation, since the view may be freshly recycled.
     */
    override fun bind(cell: CellItem) {
        if (cell is GalleryPickerItem) {
            itemView.findViewById<View>(R.id.image_background).setBackgroundColor(
                itemView.context.getColor(R.color.light_grey)
            )

            // The contentUri is loaded center-cropped at size 256. Both click and long-click are
            // attached to the image view, not the whole item view.
            itemView.findViewById<AppCompatImageView>(R.id.image)
                .loadImage(cell.contentUri, centerCrop = true, size = 256)

            itemView.findViewById<AppCompatImageView>(R.id.image)
                .setOnClickListener(ItemClickListener(cell))

            itemView.findViewById<AppCompatImageView>(R.id.image)
                .setOnLongClickListener(ToggleLongClickListener(cell))

            updateSelection(cell, false)
        }
    }

    /**
     * A payload rebind skips reloading the image and resetting listeners. After the base handling,
     * only the selection look is refreshed, with animation. This override does not inspect the
     * payload contents, so any payload triggers the same update.
     */
    override fun bindPayloads(cell: CellItem, payloads: MutableList<Any>) {
        super.bindPayloads(cell, payloads)
        if (cell is GalleryPickerItem) {
            updateSelection(cell, true)
        }
    }
}
