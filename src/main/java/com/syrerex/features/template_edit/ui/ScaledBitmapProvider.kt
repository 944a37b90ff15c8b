/*
 * Renders the stage at a fraction of its canvas size for the view model's previews: factor 0.25 on
 * a 1080×1920 canvas gives a 270×480 bitmap, sizes truncated.
 */
package com.syrerex.features.template_edit.ui

import android.graphics.Bitmap
import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.Stage

internal class ScaledBitmapProvider(private val activity: EditTemplateActivity) :
    (Number) -> Bitmap? {
    override fun invoke(factor: Number): Bitmap? {
        val s = factor.toFloat()
        val canvasSize = activity.findViewById<Stage>(R.id.edit_template_stage).canvasSize
        return activity.findViewById<Stage>(R.id.edit_template_stage).getBitmap(
            (canvasSize.width * s).toInt(),
            (canvasSize.height * s).toInt()
        )
    }
}
