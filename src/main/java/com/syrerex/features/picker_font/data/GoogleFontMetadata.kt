/*
 * Font entry from the Google Fonts catalogue, with its variants, per-variant files, category and
 * script subsets. Its name is derived from the family and variants, and its source always reports
 * "googleFont".
 */
package com.syrerex.features.picker_font.data

import androidx.annotation.Keep
import java.util.Locale

@Keep
class GoogleFontMetadata(
    val variants: List<String>,
    val files: Map<String, String>,
    val category: String,
    val subsets: List<String>
) : PhotoRoomFont() {

    /**
     * Spaces are stripped from the family and the regular variant is preferred, else the first:
     * family "Open Sans" with ["700", "regular"] gives "OpenSans-Regular", with ["700italic"]
     * gives "OpenSans-700italic", and with no variants just "OpenSans".
     */
    override val name: String
        get() {
            val baseName = familyName.replace(" ", "")
            return if (variants.isEmpty()) baseName
            else {
                val suffix = if (variants.contains("regular")) "regular" else variants.first()
                "$baseName-${suffix.capitalize(Locale.ROOT)}"
            }
        }
    override val source: String
        get() = FontSource.GOOGLE_FONT.toString()

    companion object {
        // Language codes absent from the map, such as "en", get null from a lookup.
        @JvmField
        val languageToSubset = hashMapOf(
            "el" to listOf(FontSubset.GREEK, FontSubset.GREEK_EXT),
            "ru" to listOf(FontSubset.CYRILLIC, FontSubset.CYRILLIC_EXT),
            "uk" to listOf(FontSubset.CYRILLIC, FontSubset.CYRILLIC_EXT),
            "ar" to listOf(FontSubset.ARABIC),
            "zh" to listOf(
                FontSubset.CHINESE_HONK_KONG,
                FontSubset.CHINESE_SIMPLIFIED,
                FontSubset.CHINESE_TRADITIONAL
            ),
            "he" to listOf(FontSubset.HEBREW),
            "ja" to listOf(FontSubset.JAPANESE),
            "ko" to listOf(FontSubset.KOREAN),
            "th" to listOf(FontSubset.THAI),
            "vi" to listOf(FontSubset.VIETNAMESE)
        )
    }

    enum class FontSubset {
        CYRILLIC, CYRILLIC_EXT, GREEK, GREEK_EXT, LATIN, LATIN_EXT, VIETNAMESE, JAPANESE, DEVANAGARI, KOREAN, BENGALI,
        CHINESE_HONK_KONG, CHINESE_SIMPLIFIED, CHINESE_TRADITIONAL, GUJARATI, ARABIC, TIBETAN, THAI, TELUGU, TAMIL,
        SINHALA, ORIYA, MYANMAR, MALAYALAM, KHMER, KANNADA, HEBREW, GURMUKHI
    }
}
