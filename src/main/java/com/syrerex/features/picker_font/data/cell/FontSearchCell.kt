/*
 * A search-row cell with a fixed name, holding the current query text and a callback given each
 * query.
 */
package com.syrerex.features.picker_font.data.cell

import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

class FontSearchCell(
    var currentSearch: String = ""
) : CellItem(CellViewType.FONT_SEARCH) {

    init {
        name = "font_search_cell"
    }

    var onSearch: ((String) -> Unit)? = null
}
