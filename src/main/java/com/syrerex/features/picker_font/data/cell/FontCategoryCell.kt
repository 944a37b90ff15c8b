/*
 * A font-category list cell named from its id, holding selected and expanded flags and a click
 * callback that receives the cell itself.
 */
package com.syrerex.features.picker_font.data.cell

import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

class FontCategoryCell(
    fontCategoryId: String,
    val fontCategory: String,
) : CellItem(CellViewType.FONT_CATEGORY_CELL) {

    init {
        name = "font_category_cell_$fontCategoryId"
    }

    var isSelected: Boolean = false
    var isExpanded: Boolean = false

    var onClick: ((FontCategoryCell) -> Unit)? = null
}
