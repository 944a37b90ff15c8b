/*
 * A Pixabay search result: total hit count and this page's images.
 */
package com.syrerex.features.picker_remote.data.pixabay

import androidx.annotation.Keep

@Keep
data class PixabayResponse (internal var totalHits: Int, internal var hits: List<PixabayImage>)
