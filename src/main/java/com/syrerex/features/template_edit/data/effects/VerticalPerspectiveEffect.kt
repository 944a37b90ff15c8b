/*
 * Vertical perspective tilt: the slider value, -200 to 200 under inputAmount, moves two corners of
 * the input's extent, and a PGPerspectiveTransformFilter maps the image onto the resulting four
 * points.
 */
package com.syrerex.features.template_edit.data.effects

import android.graphics.PointF
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGPerspectiveTransformFilter
import com.syrerex.photograph.utils.applying
import app.imageutil.formatFloat

class VerticalPerspectiveEffect(val amount: Float = 0f) : BaseEffect() {

    private val parameter = FilterAction.ControlInput.SliderInput(
        valueFrom = -200f,
        valueTo = 200f,
        defaultValue = amount,
        readableValue = {
            (values["inputAmount"] as? Float)?.let { formatFloat(it) }.toString()
        },
        getter = {
            (values["inputAmount"] as? Float) ?: amount
        },
        setter = {
            setValue("inputAmount", it)
        },
    )


    override val defaultParameter: FilterAction.ControlInput
        get() = parameter

    override fun apply(inputImage: PGImage, data: Concept): PGImage {
        val rawInput = parameter.getter()
        // The four corners start at the exact bounds of the input, so the transform is driven only
        // by how far two of them are shifted.
        val rect = inputImage.extent()

        val topLeft = PointF(rect.left, rect.top)
        val topRight = PointF(rect.right, rect.top)
        val bottomLeft = PointF(rect.left, rect.bottom)
        val bottomRight = PointF(rect.right, rect.bottom)

        // Positive amounts pull the bottom corners inward, negative ones the top corners.
        if (rawInput > 0) {
            // Each corner moves by the same amount in x and y; with an extent of 0..400 by 0..300
            // and a value of 50, bottomLeft becomes (50, 250) and bottomRight (350, 250).
            bottomLeft.offset(rawInput, -rawInput)
            bottomRight.offset(-rawInput, -rawInput)
        } else {
            // With -50 on the same extent, topLeft becomes (50, 50) and topRight (350, 50); zero
            // also lands here, but offsets of 0 leave every corner where it was.
            topLeft.offset(-rawInput, -rawInput)
            topRight.offset(rawInput, -rawInput)
        }


        return inputImage.applying(PGPerspectiveTransformFilter()) {
            it.topLeft = topLeft
            it.topRight = topRight
            it.bottomLeft = bottomLeft
            it.bottomRight = bottomRight
        }

    }

}
