package com.syrerex.features.template_edit.ui.guideline

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import app.imageutil.tintBitmap

internal class SaveStrokeMaskLambda(
    val helper: EditMaskHelper,
    val stroke: EditMaskHelper.Stroke
) {
    internal suspend operator fun invoke() {
        // Without a concept there is nothing to size the mask from, so only the cache flag is
        // dropped and nothing is drawn or saved.
        val concept = helper.concept ?: run {
            helper.useCachedBitmap = false
            return
        }
        val canvasWidth = concept.sourceSize.width
        val canvasHeight = concept.sourceSize.height
        // The mask matches the concept's source size, so the old mask and the stroke line up pixel
        // for pixel at the origin.
        val bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas().apply {
            setBitmap(bitmap)
        }

        // start from a black mask, then layer the existing mask and the new stroke on top
        canvas.drawColor(Color.BLACK)
        // The previous mask is drawn at the origin without scaling, so it is expected to have the
        // same size as the source.
        helper.maskBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        helper.drawStroke(canvas, stroke, false)

        // cache what we've got
        helper.maskBitmap = bitmap
        // The preview is a tinted copy in the brush colour, while maskBitmap keeps the plain mask.
        helper.previewBitmap = bitmap.tintBitmap(helper.brushColor)

        // store the new mask on the concept
        concept.saveMaskBitmap(bitmap)
        helper.useCachedBitmap = false

        // notify that a redraw is needed
        helper.onInvalidated?.invoke()
    }
}
