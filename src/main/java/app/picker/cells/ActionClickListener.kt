/*
 * Forwards a source cell's click to its onClick, if one is set.
 */
package app.picker.cells

import android.view.View
import picker.gallery.items.SourcePickerItem

class ActionClickListener(private val cell: SourcePickerItem) : View.OnClickListener {
    override fun onClick(view: View) {
        cell.onClick?.invoke()
    }
}
