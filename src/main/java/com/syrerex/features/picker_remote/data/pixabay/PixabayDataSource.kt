/*
 * Runs a Pixabay search for a query through PixabayApi, asking for the first page of up to 100
 * transparent-colour, safe-search results in the device language.
 */
package com.syrerex.features.picker_remote.data.pixabay

import com.syrerex.features.picker_remote.data.unsplash.UnsplashDataSource
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class PixabayDataSource(private val api: PixabayApi)
{
    companion object {
        val supportedLanguages = arrayListOf(
            "cs", "da", "de", "en", "es", "fr", "id", "it", "hu", "nl", "no", "pl", "pt", "ro", "sk", "fi", "sv", "tr", "vi", "th", "bg", "ru", "el", "ja", "ko", "zh")
    }

    /**
     * coroutineScope returns only once its async child finishes, so callers get an already
     * completed Deferred and API exceptions surface here.
     */
    suspend fun getImagesForQueryAsync(query: String): Deferred<PixabayResponse> = coroutineScope {
        async {
            val language = UnsplashDataSource.getDeviceLanguage()

            api.searchImages(query, 1, language, "transparent", "YOUR_PIXABAY_API_KEY", 100, true)
        }
    }
}
