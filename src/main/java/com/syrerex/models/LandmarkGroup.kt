/*
 * Holds one mutable confidence score; @Keep stops code shrinkers from removing or renaming it.
 */
package com.syrerex.models

import androidx.annotation.Keep

@Keep
data class LandmarkGroup(
    var confidence: Float,
)
