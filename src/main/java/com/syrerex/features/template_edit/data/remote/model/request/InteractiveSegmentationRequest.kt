/*
 * Builds the JSON body for an interactive segmentation call. The nested Factory takes the source
 * Bitmap and an InteractiveSegmentationData, copies its bounding box, positive and negative paths
 * and uuid, and adds the user id and hash that the caller passes in. The Bitmap is JPEG-compressed
 * and base64-encoded only when it has to be sent; otherwise the image field gets no image data.
 */
package com.syrerex.features.template_edit.data.remote.model.request

import android.graphics.Bitmap
import android.util.Base64

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName
import com.syrerex.features.template_edit.data.InteractiveSegmentationData
import com.syrerex.features.template_edit.data.InteractiveSegmentationPath

import java.io.ByteArrayOutputStream

/**
 * The Factory never passes packageName, so requests built through it always carry the default
 * package literal.
 */
@Keep
data class InteractiveSegmentationRequest(
    @SerializedName("b64_img")
    val originalImage: String?,
    @SerializedName("bbox")
    val boundingBox: ArrayList<Float>,
    @SerializedName("positive")
    val positives: ArrayList<InteractiveSegmentationPath>?,
    @SerializedName("negative")
    val negatives: ArrayList<InteractiveSegmentationPath>?,
    @SerializedName("uuid")
    val uuid: String? = null,
    @SerializedName("user_id")
    val userId: String? = null,
    @SerializedName("hash")
    val hash: String = "",
    @SerializedName("package")
    val packageName: String? = "com.example.editorphotoscamera"
) {

    class Factory() {

        /**
         * A true forceImage overrides conceptSentToServer, so the Bitmap is always encoded in that
         * case.
         */
        fun create(
            originalImage: Bitmap,
            interactiveSegmentationData: InteractiveSegmentationData,
            userId: String,
            hash: String,
            forceImage: Boolean
        ): InteractiveSegmentationRequest = InteractiveSegmentationRequest(
            // The image is only sent again if the server has not seen this concept yet, or if forced
            originalImage = if (interactiveSegmentationData.conceptSentToServer && !forceImage) {
                ""
            } else {
                val byteArrayOutputStream = ByteArrayOutputStream()
                // Quality 60 of 100 gives a smaller byte array than full quality; compress writes
                // straight into the in-memory stream.
                originalImage.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream)
                // Base64.DEFAULT wraps the output with line breaks every 76 characters, unlike
                // NO_WRAP.
                Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
            },
            boundingBox = interactiveSegmentationData.boundingBox,
            positives = interactiveSegmentationData.positives,
            negatives = interactiveSegmentationData.negatives,
            uuid = interactiveSegmentationData.uuid,
            userId = userId,
            hash = hash,
        )
    }
}
