/*
 * Makes a tapped font cell the sheet's selection once its typeface loads: it awaits the typeface,
 * passes it to the cell, sets the subtitle, refreshes the old and new selected rows, then stores
 * and reports the font. If the manager or typeface is null, nothing changes.
 */
package com.syrerex.features.picker_font.ui.view

import androidx.appcompat.widget.AppCompatTextView
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_font.data.cell.FontCell

internal class FontSelectionCoroutine(
    private val sheet: FontPickerBottomSheet,
    private val cell: FontCell,
) {
    suspend operator fun invoke() {
        val manager = sheet.fontManager ?: return
        val typeface = manager.getTypefaceAsync(cell.font)?.await() ?: return
        cell.isDownloading = false
        cell.onTypefaceLoaded?.invoke(typeface)
        sheet.findViewById<AppCompatTextView>(R.id.font_picker_subtitle)
            .text = cell.font.familyName
        
        // Refresh the cells of the previously selected font
        val currentSelectedFont = sheet.selectedFont
        sheet.fontCells.filterIsInstance<FontCell>()
            .filter { it.font.name == currentSelectedFont?.name }
            .map { sheet.fontCells.indexOf(it) }
            .forEach { sheet.adapter?.notifyItemChanged(it) }
        
        // Refresh the cells of the newly selected font
        sheet.fontCells.filterIsInstance<FontCell>()
            .filter { it.font.name == cell.font.name }
            .map { sheet.fontCells.indexOf(it) }
            .forEach { sheet.adapter?.notifyItemChanged(it) }
        
        // This is assigned only after both refresh passes, because the first pass reads the
        // previous selection.
        sheet.selectedFont = cell.font
        sheet.onFontSelected?.invoke(cell.font)
    }
}
