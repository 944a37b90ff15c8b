/*
 * Binds a picker cell that offers an outside image source. The item's source type chooses both the
 * icon and the title text, and taps on the background view go to an ActionClickListener built from
 * the item.
 */
package app.picker.cells

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder
import picker.gallery.items.ExternalSourceType
import picker.gallery.items.SourcePickerItem

class GalleryExternalPickerViewHolder(itemView: View) : CellViewHolder(itemView) {

    override fun bind(cell: CellItem) {
        // Only SourcePickerItem cells are bound, and any other cell leaves the view unchanged.
        // Both when blocks are expressions with no else branch, so together they must cover every
        // ExternalSourceType, and a new type needs a case in each.
        if (cell is SourcePickerItem) {
            // UI setup
            itemView.findViewById<AppCompatImageView>(R.id.gallery_external_picker_image)
                .setImageResource(
                    when (cell.type) {
                        ExternalSourceType.CAMERA -> R.drawable.ic_camera
                        ExternalSourceType.GALLERY -> R.drawable.ic_gallery
                    }
                )

            itemView.findViewById<AppCompatTextView>(R.id.gallery_external_picker_title)
                .setText(
                    when (cell.type) {
                        ExternalSourceType.CAMERA -> R.string.action_replace_from_camera
                        ExternalSourceType.GALLERY -> R.string.action_replace_from_gallery
                    }
                )

            // The listener is set on the background view rather than the icon or title, and it is
            // replaced on every bind, so a recycled row acts for its current item.
            itemView.findViewById<View>(R.id.gallery_external_picker_background)
                .setOnClickListener(ActionClickListener(cell))
        }
    }
}
