/*
 * Waits for the font manager's async typeface job for the cell, then clears its downloading flag
 * and passes the typeface to its onTypefaceLoaded listener.
 */
package com.syrerex.features.picker_font.ui.view

import android.graphics.Typeface
import com.syrerex.features.picker_font.data.cell.FontCell

suspend fun applyFont(
    bottomSheet: FontPickerBottomSheet,
    cell: FontCell
) {
    val fontManager = bottomSheet.fontManager ?: return

    fontManager.getTypefaceAsync(cell.font)?.let { job ->
        job.await()?.let { typeface ->
            cell.isDownloading = false
            cell.onTypefaceLoaded?.let { listener -> listener(typeface) }
        }
    }
}
