package app.picker.cells

import android.view.View
import picker.gallery.items.GalleryPickerItem

/**
 * A long press: picks the image, or in multi-select selects it without unselecting it (a drag
 * selection starts from it).
 */
class ToggleLongClickListener(private val cell: GalleryPickerItem) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        cell.onResult?.invoke(true)
        return true
    }
}
