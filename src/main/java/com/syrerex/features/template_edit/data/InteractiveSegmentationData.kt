/*
 * Holds one interactive segmentation input: an id, a float bounding box, positive and negative
 * stroke paths, and a flag that defaults to false.
 */
package com.syrerex.features.template_edit.data

import androidx.annotation.Keep
import java.util.ArrayList

@Keep
data class InteractiveSegmentationData(
    val uuid: String,
    val boundingBox: ArrayList<Float>,
    val positives: ArrayList<InteractiveSegmentationPath>,
    val negatives: ArrayList<InteractiveSegmentationPath>,
    val conceptSentToServer: Boolean = false
)
