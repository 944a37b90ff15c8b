/*
 * Base font description of name, family and source string, extended by the embedded and Google
 * font classes. The factory turns a text attribute into a font and may rewrite the attribute's
 * source first.
 */
package com.syrerex.features.picker_font.data

import android.content.Context
import androidx.annotation.Keep
import com.syrerex.models.TextAttribute
import com.google.gson.annotations.SerializedName

@Keep
open class PhotoRoomFont(
    open val name: String = "",
    @SerializedName(value = "familyName", alternate = ["family"]) open val familyName: String = "",
    open val source: String = ""
) {

    companion object {
        fun fromTextAttribute(context: Context, textAttribute: TextAttribute): PhotoRoomFont {
            // An embedded font that is missing from the bundled assets is loaded from Google Fonts instead
            if (textAttribute.fontSource == FontSource.EMBEDDED.toString()) {
                // Substring match against the files in the assets fonts folder, so fontName
                // "Lobster" matches "Lobster-Regular.ttf"; if the listing is null the source stays
                // unchanged. The attribute itself is modified, not only the returned font.
                context.assets.list("fonts")?.none {
                    it.contains(textAttribute.fontName)
                }?.let {
                    if (it) {
                        textAttribute.fontSource = FontSource.GOOGLE_FONT.toString()
                    }
                }
            }
            return PhotoRoomFont(
                textAttribute.fontName,
                textAttribute.fontFamily,
                textAttribute.fontSource
            )
        }
    }

    enum class FontSource {
        EMBEDDED, GOOGLE_FONT;

        override fun toString(): String {
            return when (this) {
                EMBEDDED -> "embedded"
                GOOGLE_FONT -> "googleFont"
            }
        }
    }
}
