/*
 * Applies the activity's bitmap defaults to a loaded bitmap, using the model carried by the remote
 * image holder.
 */
package com.syrerex.features.template_edit.ui

import android.graphics.Bitmap
import com.syrerex.features.home.data.applyBitmapDefaults
import com.syrerex.features.picker_remote.data.RemoteImageHolder

class SaveBitmapLambda(
    private val activity: EditTemplateActivity,
) : Function2<Bitmap, RemoteImageHolder, Unit> {
    override fun invoke(
        bitmap: Bitmap,
        imageInfo: RemoteImageHolder,
    ) {
        // When the holder has no model, the elvis return exits and nothing is applied.
        activity.applyBitmapDefaults(bitmap, imageInfo.model ?: return)
    }
}
