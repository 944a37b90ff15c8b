/*
 * Groups remote images under a category with per-language names, a thumbnail and a priority.
 */
package com.syrerex.features.picker_remote.data

import androidx.annotation.Keep
import java.util.Locale

@Keep
data class RemoteImageCategory(
    internal val id: String,
    internal var remoteImages: List<RemoteImage>,
    internal val localizedNames: Map<String, String>,
    internal val thumbPath: String,
    internal val priority: Double,
) {
    val localizedName: String
        get() {
            val fallback = localizedNames["en"] ?: id
            val userLanguage = Locale.getDefault().toLanguageTag()
            // The name lookup tries the full tag, then its language part, then English, then the
            // id. For example, "pt-BR" checks "pt-BR", then "pt", then "en".
            return localizedNames[userLanguage]
                ?: localizedNames[userLanguage.split("-")[0]]
                ?: fallback
        }
}
