package app.picker.cells

import android.view.View
import picker.gallery.items.GalleryPickerItem

/**
 * A tap: picks the image, or toggles it in multi-select.
 */
class ItemClickListener(private val cell: GalleryPickerItem) : View.OnClickListener {
    override fun onClick(view: View) {
        cell.onResult?.invoke(false)
    }
}
