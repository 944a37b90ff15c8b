/*
 * One Pixabay hit: its id, large image URL and preview URL.
 */
package com.syrerex.features.picker_remote.data.pixabay

import androidx.annotation.Keep

@Keep
data class PixabayImage(
    private val id: String,
    internal val largeImageURL: String,
    internal val previewURL: String
)
