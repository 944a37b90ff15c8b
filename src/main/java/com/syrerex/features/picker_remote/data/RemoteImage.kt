/*
 * Describes one remote picker image: its full and thumbnail paths, optional attribution, blend
 * mode and source and pro flags. @Keep stops code shrinking from removing or renaming it.
 */
package com.syrerex.features.picker_remote.data

import androidx.annotation.Keep

@Keep
data class RemoteImage(
    internal val imagePath: String,
    internal val thumbPath: String,
    internal var isFirebase: Boolean = true,
    internal val authorName: String? = null,
    internal val authorLink: String? = null,
    internal val downloadHitLink: String? = null,
    internal val blendMode: String? = null,
    internal var isPro: Boolean = false,
)
