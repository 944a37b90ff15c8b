/*
 * Gson response model for interactive segmentation: a nullable base64 mask and a flag defaulting
 * to false.
 */
package com.syrerex.features.template_edit.data.remote.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class RemoteInteractiveSegmentation(
    @SerializedName("b64_mask")
    val interactiveSegmentationMask: String?,
    @SerializedName("no_image")
    val noImage: Boolean = false
)
