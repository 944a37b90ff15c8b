/*
 * Binds a ColorPickerItem to a row that has two views: a "none" text view and a color swatch. A
 * color of 0 shows only the text view, and any other color shows only the swatch painted with that
 * color. Only the view that is shown gets a ColorPickerItemClickListener for the cell.
 */
package com.syrerex.features.template_edit.ui.view

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.listitems.ColorPickerItem
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder

class ColorPickerViewHolder(itemView: View) : CellViewHolder(itemView){

    override fun bind(cell: CellItem) {
        if (cell !is ColorPickerItem) return
        // The color int 0 (all channels zero) is treated as "no color", not as a transparent
        // swatch.
        if (cell.color == 0) {
            itemView.findViewById<AppCompatTextView>(R.id.color_picker_item_color_none).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.color_picker_item).visibility = View.GONE
            itemView.findViewById<AppCompatTextView>(R.id.color_picker_item_color_none).setOnClickListener(
                ColorPickerItemClickListener(cell))
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.color_picker_item_color_none).visibility = View.GONE
            itemView.findViewById<View>(R.id.color_picker_item).visibility = View.VISIBLE
            // Any nonzero ARGB int is painted as given, including its alpha channel.
            itemView.findViewById<View>(R.id.color_picker_item).setBackgroundColor(cell.color)
            itemView.findViewById<View>(R.id.color_picker_item)
                .setOnClickListener(ColorPickerItemClickListener(cell))
        }
    }

}
