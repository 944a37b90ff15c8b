/*
 * Gson response model for one segmentation result, holding a nullable base64 mask together with
 * nullable label and raw label strings.
 */
package com.syrerex.features.template_edit.data.remote.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class RemoteSegmentation(
    @SerializedName("b64_mask")
    val maskFromOriginalImage: String?,
    @SerializedName("label")
    val label: String?,
    @SerializedName("raw_label")
    val rawLabel: String?
)
