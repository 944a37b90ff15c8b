package com.syrerex.features.help_center.data.model

import androidx.annotation.Keep
import java.util.Locale

/**
 * Class that serves as a data model for a help center video.
 */
@Keep
data class HelpVideo(
    var id: String = "",
    val title: String,
    val path: String,
    val thumbImage: String,
    val duration: Int,
    val priority: Int,
    val translatedTitles: Map<String, String>
) {

    /**
     * The localized title of the video.
     */
    fun getLocalizedTitle(): String {

        val localeTag = Locale.getDefault().toLanguageTag()

        // First search for the exact locale
        var localizedTitle = translatedTitles[localeTag]

        // Second search for language that region is not specified
        if (localizedTitle == null) {
            // For a tag such as "fr-CA" this looks up "fr"; split always returns at least one
            // element, so index 0 cannot fail.
            val language = localeTag.split("-")[0]
            localizedTitle = translatedTitles[language]
        }

        // Fallback to the default title
        if (localizedTitle == null) {
            localizedTitle = title
        }

        return localizedTitle
    }

    /**
     * The formatted duration string.
     */
    fun getFormattedDuration(): String {
        val minutes = duration / 60
        val seconds = duration % 60
        // 125 seconds gives "02:05"; minutes are not capped, so 6000 seconds gives "100:00".
        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds)
    }
}
