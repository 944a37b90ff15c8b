/*
 * Font list response body; @Keep stops shrinkers removing or renaming it.
 */
package com.syrerex.features.picker_font.data.remote

import androidx.annotation.Keep
import com.syrerex.features.picker_font.data.GoogleFontMetadata

@Keep
data class GoogleFontResponse(
    val kind: String,
    val items: List<GoogleFontMetadata>,
)
