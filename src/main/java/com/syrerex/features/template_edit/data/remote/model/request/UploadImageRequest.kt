/*
 * Gson request body for an image upload, with defaults for the debug flag, face landmarks, package
 * and model type.
 */
package com.syrerex.features.template_edit.data.remote.model.request

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.syrerex.models.LabeledMask

import java.util.UUID

/**
 * An instance built without an explicit imageId gets a fresh random UUID, while copy() keeps the
 * existing id.
 */
@Keep
data class UploadImageRequest(
    @SerializedName("b64_img")
    val originalImage: String?,
    @SerializedName("is_debug")
    val isDebug: Boolean? = false,
    @SerializedName("return_face_landmarks")
    val hasReturnFaceLandmarks: Boolean? = true,
    @SerializedName("image_id")
    val imageId: String = UUID.randomUUID().toString(),
    @SerializedName("user_id")
    val userId: String? = null,
    @SerializedName("hash")
    val hash: String = "",
    @SerializedName("package")
    val packageName: String? = "com.example.editorphotoscamera",
    @SerializedName("model_type")
    val modelType: String? = LabeledMask.MaskType.FREE.getSerialName()
) {

    /**
     * The companion is empty; it lets extension functions be declared on
     * UploadImageRequest.Companion.
     */
    companion object
}
