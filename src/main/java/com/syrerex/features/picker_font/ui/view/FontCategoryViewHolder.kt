/*
 * Binds a font category header row. The title is the category name capitalized for the default
 * locale, and a show/hide-all button appears only when the category is selected. A full bind sets
 * both the title and the button, while a payload bind refreshes only the button, so a change of
 * selection or expansion leaves the title as it is. A tap on the button goes to
 * FontCellSelectClickListener with the category cell.
 */
package com.syrerex.features.picker_font.ui.view

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_font.data.cell.FontCategoryCell
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder
import java.util.Locale

class FontCategoryViewHolder(itemView: View) : CellViewHolder(itemView) {
    override fun bind(cell: CellItem) {
        (cell as? FontCategoryCell)?.let { fontCategoryCell ->
            itemView.findViewById<TextView>(R.id.font_picker_font_category_title).text =
                fontCategoryCell.fontCategory.capitalize(Locale.getDefault())

            updateShowAllButton(fontCategoryCell)
        }
    }

    private fun updateShowAllButton(fontCategoryCell: FontCategoryCell) {
        // An unselected category hides the button with GONE. For a selected one the label follows
        // isExpanded: expanded shows the hide text, collapsed shows the show text.
        if (fontCategoryCell.isSelected) {
            itemView.findViewById<AppCompatTextView>(R.id.font_picker_font_category_show).visibility =
                View.VISIBLE
            if (fontCategoryCell.isExpanded) {
                itemView.findViewById<AppCompatTextView>(R.id.font_picker_font_category_show)
                    .setText(R.string.edit_template_font_picker_all_fonts_hide)
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.font_picker_font_category_show)
                    .setText(R.string.edit_template_font_picker_all_fonts_show)
            }
            // The listener is set on each update, so it always holds the cell bound to this
            // recycled view.
            itemView.findViewById<AppCompatTextView>(R.id.font_picker_font_category_show)
                .setOnClickListener(FontCellSelectClickListener(fontCategoryCell))
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.font_picker_font_category_show).visibility =
                View.GONE
        }
    }

    override fun bindPayloads(cell: CellItem, payloads: MutableList<Any>) {
        super.bindPayloads(cell, payloads)
        (cell as? FontCategoryCell)?.let { fontCategoryCell ->
            updateShowAllButton(fontCategoryCell)
        }
    }
}
