package com.syrerex.features.picker_remote.data.unsplash

import java.util.Locale
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class UnsplashDataSource(private val api: UnsplashRetrofitDataSource) {

    companion object {
        // The languages Unsplash search understands besides English.
        val supportedLanguages = arrayListOf(
            "af", "am", "ar", "az", "be", "bg", "bn", "bs", "ca", "cs", "cy", "da", "de", "el", "en", "es", "et", "eu",
            "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "hu", "hy", "id", "is", "it", "ja", "ka", "kk", "km",
            "kn", "ko", "lo", "lt", "lv", "mk", "ml", "mn", "mr", "ms", "my", "ne", "nl", "no", "pa", "pl", "pt", "ro",
            "ru", "si", "sk", "sl", "sq", "sr", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "uz", "vi", "zh", "zu")

        /**
         * The device language when the search understands it, else "en".
         */
        fun getDeviceLanguage(): String =
            Locale.getDefault().toLanguageTag().substringBefore('-').takeIf { supportedLanguages.contains(it) } ?: "en"
    }

    /**
     * Like the other data sources, coroutineScope waits for async, so the search has run when the
     * Deferred returns.
     */
    suspend fun getImagesForQueryAsync(query: String): Deferred<UnsplashResponse> = coroutineScope {
        async {
            api.searchPhotos(query, 1, 30, getDeviceLanguage())
        }
    }

    suspend fun notifyDownload(downloadLocation: String) {
        api.trackDownload(downloadLocation).close()
    }
}
