/*
 * Holds one segmentation's labels, model details, bounding box, landmarks and editing time;
 * CodedConcept.label reads the first one's label.
 */
package com.syrerex.models

import androidx.annotation.Keep

@Keep
data class CodedSegmentation(
    var label: String = "",
    var version: String = "",
    var rawLabel: String = "",
    var modelType: String = "",
    var boundingBox: BoundingBox = BoundingBox(),
    var landmarkGroups: ArrayList<LandmarkGroup> = arrayListOf(),
    var timeSpentManuallyEditing: Float = 0f,
)
