/*
 * Describes text styling with ready defaults: the bundled regular font's file and display names,
 * size 64, centred alignment stored as its int value, an embedded font source and an empty range.
 */
package com.syrerex.models

import androidx.annotation.Keep
import com.syrerex.features.picker_font.data.PhotoRoomFont
import com.syrerex.features.template_edit.data.app.model.Alignment

/**
 * Colours are ARGB hex strings, so the background defaults to fully transparent and the foreground
 * to opaque white.
 */
@Keep
data class TextAttribute(
    var fontName: String = BundledFont.AZOSANS_REGULAR.fileName,
    var range: ArrayList<Int> = arrayListOf(),
    var fontSize: Int = 64,
    var alignment: Int = Alignment.CENTER.value,
    var fontFamily: String = BundledFont.AZOSANS_REGULAR.displayName,
    var fontSource: String = PhotoRoomFont.FontSource.EMBEDDED.toString(),
    var backgroundColor: String = "#00000000",
    var foregroundColor: String = "#FFFFFFFF",
)
