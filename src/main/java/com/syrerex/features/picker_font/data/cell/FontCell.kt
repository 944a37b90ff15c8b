/*
 * One font's list cell, named from its name and family, with mutable favorite and downloading
 * flags and callbacks that each receive the cell.
 */
package com.syrerex.features.picker_font.data.cell

import android.graphics.Typeface
import com.syrerex.features.picker_font.data.PhotoRoomFont
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

class FontCell(
    val font: PhotoRoomFont,
    var isFavorite: Boolean = false,
    var isDownloading: Boolean = false,
    val isSelectedFont: (cell: FontCell) -> Boolean,
    var onFavoriteToggle: ((FontCell) -> Unit)?,
    var onSelect: ((FontCell) -> Unit)?,
    var onDownload: ((FontCell) -> Unit)? = null,
) : CellItem(CellViewType.FONT_CELL) {

    init {
        // Fonts sharing name and family produce identical cell names.
        name = "font_cell_${font.name}_${font.familyName}"
    }

    var onTypefaceLoaded: ((Typeface) -> Unit)? = null

}
