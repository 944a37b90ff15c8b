/*
 * Searches fonts through the bottom sheet's font manager, puts the all-fonts cell first and hands
 * the list to the adapter. If the manager or the search result is null, the adapter is left
 * unchanged.
 */
package com.syrerex.features.picker_font.ui.view

import com.syrerex.features.picker_font.data.cell.FontCell
import com.syrerex.features.picker_font.data.cell.FontSearchCell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun CoroutineScope.createFontCellsCoroutine(
    bottomSheet: FontPickerBottomSheet,
    query: String?,
    fontFilter: (FontCell) -> Boolean,
    onSelect: (FontCell) -> Unit,
    onDownload: (FontCell) -> Unit,
    allFontsCell: FontSearchCell
) {
    val fontManager = bottomSheet.fontManager ?: return
    val newCells = fontManager.searchFonts(query.orEmpty(), fontFilter, onSelect, onDownload)

    newCells?.run {
        // Index 0 keeps the all-fonts entry at the top, ahead of every search result.
        add(0, allFontsCell)
        // The adapter update always runs on Dispatchers.Main, whatever dispatcher the search ran
        // on.
        launch(Dispatchers.Main) {
            bottomSheet.adapter?.updateCells(this@run)
        }
    }
}
