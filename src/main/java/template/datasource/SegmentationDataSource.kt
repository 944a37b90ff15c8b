/*
 * Sends bitmaps to two remote segmentation services and turns their base64 mask replies back into
 * bitmaps sized to the caller's image. Both paths scale the image to fit 1200x1200, read the
 * current Firebase user id and a freshly refreshed ID token, attach the app signature hashes, then
 * call the API. Interactive results go to a callback, which gets null on an empty reply or any
 * non-cancellation error. Uploads return a LabeledMask and log duration and labels to analytics.
 */
package template.datasource

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import app.analytics.AnalyticsTracker
import app.imageutil.BitmapDecoder
import app.imageutil.decodeBase64
import app.imageutil.getAppSignatureHashes
import app.imageutil.scaleToFit
import app.imageutil.scaleToMatch
import app.imageutil.tintWhite
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.syrerex.features.template_edit.data.InteractiveSegmentationData
import com.syrerex.features.template_edit.data.remote.model.request.InteractiveSegmentationRequest
import com.syrerex.features.template_edit.data.remote.model.request.UploadImageRequest
import com.syrerex.features.template_edit.data.segmentationapi.InteractiveSegmentationApi
import com.syrerex.features.template_edit.data.segmentationapi.SegmentationApi
import com.syrerex.models.LabeledMask
import com.syrerex.models.ObjectCategory
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import util.log.Logger

/**
 * Every field is a read-only dependency and the class keeps no mutable state, so its methods may
 * be called in any order.
 */
class SegmentationDataSource(
    private val context: Context,
    private val remoteMaskRetrofitDataSource: SegmentationApi,
    private val remoteInteractiveSegmentationRetrofitDataSource: InteractiveSegmentationApi,
    private val uploadImageRequestMapper: UploadImageRequest.Companion,
    private val interactiveSegmentationRequest: InteractiveSegmentationRequest.Factory
) {

    suspend fun sendInteractiveSegmentationData(
        image: Bitmap,
        data: InteractiveSegmentationData,
        background: Boolean,
        callback: (Bitmap?) -> Unit
    ) {
        try {
            val scaledImage = image.scaleToFit(1200, 1200)
            // With no signed-in user, both the user id and the token fall back to empty strings
            // and the request is still sent.
            val userId = Firebase.auth.currentUser?.uid ?: ""
            // Passing true forces a token refresh, so each call waits on that before the
            // segmentation request.
            val token = Firebase.auth.currentUser?.getIdToken(true)?.await()?.token ?: ""
            val appSignature = getAppSignatureHashes(context)
            val request = interactiveSegmentationRequest.create(scaledImage, data, userId, appSignature, background)
            val mask = remoteInteractiveSegmentationRetrofitDataSource.requestInteractiveSegmentation(token, request)
            // No image found: retry once in background mode
            if (mask.noImage && !background) {
                // The retry passes background as true, so this branch cannot run again and there
                // is at most one retry; the unscaled original is passed, so scaling is redone.
                return sendInteractiveSegmentationData(image, data, true, callback)
            }
            if (!mask.interactiveSegmentationMask.isNullOrEmpty()) {
                val maskBitmap = mask.interactiveSegmentationMask
                // The mask is resized to the original image, not the 1200-bounded copy that was
                // sent.
                callback(BitmapDecoder.decodeBase64(maskBitmap).scaleToMatch(image))
            } else {
                callback(null)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of reporting a null mask.
            if (e is CancellationException) throw e
            e.printStackTrace()
            callback(null)
        }
    }

    /**
     * Unlike the interactive path, any network or decoding exception reaches the caller.
     */
    suspend fun upload(image: Bitmap, trigger: String, attemptedMaskType: LabeledMask.MaskType): LabeledMask {
        // Each of the 100 samples has alpha from 0 to 1, so the sum divided by 100 is the mean
        // opacity; for example, 15 transparent and 85 opaque samples give 0.85.
        val smallImage = Bitmap.createScaledBitmap(image, 10, 10, true)
        var alpha = 0f
        for (x in 0..9) {
            for (y in 0..9) {
                alpha+= Color.valueOf(smallImage.getPixel(x,y)).alpha()
            }
        }
        // Images with enough transparency are treated as graphics and are not sent for segmentation
        if (alpha / 100 <= 0.9) {
            // This path makes no network call and sends no analytics event.
            return LabeledMask(image.tintWhite(), label = ObjectCategory.GRAPHICS, blendMode = "CISourceOverCompositing")
        }
        val startTime = System.currentTimeMillis()
        val scaledImage = image.scaleToFit(1200, 1200)
        val userID = Firebase.auth.currentUser?.uid ?: ""
        val token = Firebase.auth.currentUser?.getIdToken(true)?.await()?.token ?: ""
        val appSignature = getAppSignatureHashes(context)
        val modelType = attemptedMaskType.getSerialName()
        val byteArrayOutputStream = ByteArrayOutputStream()
        // JPEG keeps no alpha channel, so any transparency is lost before upload.
        scaledImage.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream)
        val encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
        val request = UploadImageRequest(originalImage = encodedImage, userId = userID, hash = appSignature, modelType = modelType)
        val mask = remoteMaskRetrofitDataSource.uploadMask(authHeader = token, request = request)
        val rawLabel = mask.rawLabel.toString()
        // Elapsed time in seconds, so 2350 ms becomes 2.35.
        val time = ((System.currentTimeMillis() - startTime) / 1000.0)
        Logger.d(time.toString())
        val dominantLabel = ObjectCategory.fromLabel(mask.label)
        val parameters = mapOf("Duration" to time, "Dominant Label" to dominantLabel, "RawLabel" to rawLabel, "Trigger" to trigger)
        AnalyticsTracker.logEvent("Segmentation:Success", parameters)

        return LabeledMask(
            mask = BitmapDecoder.decodeBase64(mask.maskFromOriginalImage!!).scaleToMatch(image),
            label = ObjectCategory.fromLabel(mask.label),
            blendMode = "CISourceOverCompositing"
        )
    }
}
