/*
 * Produces a colored glow around the image's non-transparent content. The source's alpha mask is
 * shrunk, widened by a local-maximum filter, enlarged back, and used to cut a solid fill of the
 * chosen color. That fill is optionally blurred and then combined with the source through
 * compositedOver. The three controls read and write the shared values map under inputGlow,
 * inputWidth and inputColor, and apply reads them again on every call.
 */
package com.syrerex.features.template_edit.data.effects

import android.graphics.Color
import android.graphics.Matrix
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput.ColorInput
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput.SliderInput
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGGaussianBlurFilter
import com.syrerex.photograph.filters.PGLocalMaximumFilter
import com.syrerex.photograph.filters.PGMaskFilter
import com.syrerex.photograph.utils.applying
import com.syrerex.photograph.utils.compositedOver
import com.syrerex.photograph.utils.maskFromAlpha
import kotlin.math.roundToInt

class GlowEffect : BaseEffect() {

    /**
     * Sets the blur radius for the halo, from 0 to 100 with a default of 0. At 0 the edge stays
     * hard, because apply skips the blur.
     */
    val glowControl = SliderInput(
        0f,
        100f,
        0f,
        { (values["inputGlow"] as? Float ?: 0f).roundToInt().toString() },
        { values["inputGlow"] as? Float ?: 0f },
        { values["inputGlow"] = it }
    )
    /**
     * Sets the radius of the local-maximum step, from 0 to 40, falling back to 10 when no Float is
     * stored.
     */
    val widthControl = SliderInput(
        0f,
        40f,
        10f,
        { (values["inputWidth"] as? Float ?: 10f).roundToInt().toString() },
        { values["inputWidth"] as? Float ?: 10f },
        { values["inputWidth"] = it }
    )

    val colorControl = ColorInput(
        { values["inputColor"] as? Color ?: Color.valueOf(Color.WHITE) },
        { setValue("inputColor", it) }
    )

    override fun apply(image: PGImage, concept: Concept): PGImage {

        val glowColor = colorControl.getter()
        val width = widthControl.getter()
        val glow = glowControl.getter()

        val source = image.insertingIntermediate()
        val mask = source.maskFromAlpha()

        // the mask is expanded at half resolution and scaled back up afterwards
        val scaledDownMask = mask.transformed(Matrix().apply { setScale(0.5f, 0.5f) })

        val expanded = scaledDownMask.applying(PGLocalMaximumFilter()) { it.radius = width }
        val restored = expanded.transformed(Matrix().apply { setScale(2f, 2f) })
        val colored = PGImage(glowColor).applying(PGMaskFilter()) {
            it.maskImage = restored
        }

        // Only a strictly positive glow is blurred; at 0 the colored shape is used unchanged.
        val glowOverlay = if (glow > 0) {
            colored.applying(PGGaussianBlurFilter()) { it.radius = glow }
        } else colored

        return source.compositedOver(glowOverlay)
    }
}
