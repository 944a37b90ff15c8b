/*
 * Holds a concept's text with its style attributes, keeping the first attribute's range and font
 * in step with the text.
 */
package com.syrerex.models

import androidx.annotation.Keep
import com.syrerex.features.picker_font.data.PhotoRoomFont

@Keep
data class CodedText(
    var attributes: ArrayList<TextAttribute> = arrayListOf(TextAttribute()),
    var attributedText: String? = ""
) {

    var rawText: String = ""
        set(value) {
            field = value
            // The range spans the whole text, so "Hi" gives [0, 2]; with no attributes nothing
            // changes.
            this.attributes.firstOrNull()?.range = arrayListOf(0, value.length)
        }

    fun updateFont(photoRoomFont: PhotoRoomFont) {
        // first() throws if attributes is empty.
        val attribute = this.attributes.first()
        attribute.fontName = photoRoomFont.name
        attribute.fontFamily = photoRoomFont.familyName
        attribute.fontSource = photoRoomFont.source
    }
}
