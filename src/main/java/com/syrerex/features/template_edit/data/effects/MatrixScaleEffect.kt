/*
 * Scales the image's color channels by one factor taken from a slider running from 0 to 100. The
 * stored inputAmount, or the constructor amount (100 by default), is passed through
 * interpolateValue. The result is written to all four diagonal entries of a color matrix.
 */
package com.syrerex.features.template_edit.data.effects

import android.renderscript.Matrix4f
import com.syrerex.features.home.data.interpolateValue
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput.SliderInput
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGColorMatrixFilter
import com.syrerex.photograph.utils.applying
import app.imageutil.formatValue

class MatrixScaleEffect(
    private val amount: Float = 100f
) : BaseEffect() {

    private val control = SliderInput(
        0f,
        100f,
        amount,
        { (values["inputAmount"] as? Float)?.formatValue().toString() },
        { values["inputAmount"] as? Float ?: amount },
        { setValue("inputAmount", it) }
    )

    override val defaultParameter: ControlInput
        get() = control

    override fun apply(image: PGImage, concept: Concept): PGImage {

        val input = control.getter()
        // Identity equals max in both ranges, so slider 0 lines up with factor 0 and slider 100
        // with factor 1.
        val interpolatedValue = interpolateValue(
            input,
            ValueRange(0f, 100f, 100f),
            ValueRange(0f, 1f, 1f)
        )

        return image.applying(PGColorMatrixFilter()) {
            // diagonal matrix scaling every channel by the same factor
            val m = FloatArray(16) { 0f }
            m[0] = interpolatedValue
            m[5] = interpolatedValue
            m[10] = interpolatedValue
            // Entry 15 covers the fourth channel too, so all four channels scale together.
            m[15] = interpolatedValue
            it.matrix = Matrix4f(m)
        }
    }
}
