/*
 * Describes one stroke as a size and a list of float-list points.
 */
package com.syrerex.features.template_edit.data

import androidx.annotation.Keep
import java.util.ArrayList

@Keep
data class InteractiveSegmentationPath(
    val size: Float,
    val points: ArrayList<ArrayList<Float>>
)
