/*
 * Holds min and max float coordinates on each axis plus a gravity string.
 */
package com.syrerex.models

import androidx.annotation.Keep

@Keep
data class BoundingBox(
    var xmax: Float = 0.0f,
    var xmin: Float = 0.0f,
    var ymax: Float = 0.0f,
    var ymin: Float = 0.0f,
    var gravity: String = ""
)
