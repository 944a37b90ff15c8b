/*
 * Tilts the image with a perspective transform driven by one slider from -200 to 200. The image
 * extent gives four corner points. The sign of the value picks which side's two corners are moved
 * inward before all four are handed to the filter.
 */
package com.syrerex.features.template_edit.data.effects

import android.graphics.PointF
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput.SliderInput
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGPerspectiveTransformFilter
import com.syrerex.photograph.utils.applying
import app.imageutil.formatValue

class PerspectiveEffect(
    private val amount: Float = 0f
) : BaseEffect() {

    private val control = SliderInput(
        -200f,
        200f,
        amount,
        { (values["inputAmount"] as? Float)?.formatValue().toString() },
        { values["inputAmount"] as? Float ?: amount },
        { setValue("inputAmount", it) }
    )

    override val defaultParameter: ControlInput
        get() = control

    override fun apply(image: PGImage, concept: Concept): PGImage {

        val maxX = control.getter()

        val rect = image.extent()
        val topLeft = PointF(rect.left, rect.top)
        val topRight = PointF(rect.right, rect.top)
        val bottomLeft = PointF(rect.left, rect.bottom)
        val bottomRight = PointF(rect.right, rect.bottom)

        // Positive values move the left corners: with an extent of 0 to 1000 on both axes and a
        // value of 50, top-left becomes (50, 50) and bottom-left becomes (50, 950).
        if (maxX > 0) {
            topLeft.offset(maxX, maxX)
            bottomLeft.offset(maxX, -maxX)
        } else {
            // Zero or negative values move the right corners instead; a value of -50 gives
            // top-right (950, 50) and bottom-right (950, 950), while 0 leaves them unchanged.
            topRight.offset(maxX, -maxX)
            bottomRight.offset(maxX, maxX)
        }

        return image.applying(PGPerspectiveTransformFilter()) {
            it.topLeft = topLeft
            it.topRight = topRight
            it.bottomLeft = bottomLeft
            it.bottomRight = bottomRight
        }
    }
}
