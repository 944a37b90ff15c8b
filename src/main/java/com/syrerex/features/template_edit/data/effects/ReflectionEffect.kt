/*
 * Draws a mirrored copy of a concept's box just below the box. apply turns the slider amount into
 * a 0–1 factor, flips the image about the box, dims and masks the flipped copy, then draws the
 * unchanged image over it. The slider keeps its amount under "inputAmount" and is exposed as the
 * default parameter.
 */
package com.syrerex.features.template_edit.data.effects

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.renderscript.Matrix4f
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGColorMatrixFilter
import com.syrerex.photograph.filters.PGMaskFilter
import com.syrerex.photograph.utils.applying
import com.syrerex.photograph.utils.compositedOver

class ReflectionEffect(private val defaultValue: Float = 100f) : BaseEffect() {
    override fun apply(image: PGImage, concept: Concept): PGImage {
        // The slider runs from 0 to 100, so 60 becomes a factor of 0.6.
        val brightness = slider.getter() / 100
        // pixelBox is multiplied by the source size, so it is read as fractions of the image.
        val brightnessRect = RectF(
            concept.pixelBox.left * concept.sourceSize.width,
            concept.pixelBox.top * concept.sourceSize.height,
            concept.pixelBox.right * concept.sourceSize.width,
            concept.pixelBox.bottom * concept.sourceSize.height
        )
        // Flip vertically around the box centre, then move the copy down by the box height
        val brightnessTransform = Matrix()
        brightnessTransform.postTranslate(0.0f, -brightnessRect.centerY())
        brightnessTransform.postScale(1.0f, -1.0f)
        // The net map is y to top + bottom + height − y. With top 100 and bottom 300, y 300 stays
        // at 300 and y 100 lands at 500, so the mirror touches the box's lower edge.
        brightnessTransform.postTranslate(0.0f, brightnessRect.height() + brightnessRect.centerY())
        val brightenedImage = image.transformed(brightnessTransform)
        val opaqueWhiteColor = Color.valueOf(Color.WHITE)
        val transparentBlackColor = Color.valueOf(Color.BLACK)
        val linearGradientImage = PGImage.gradient(
            brightenedImage.extent(),
            opaqueWhiteColor,
            opaqueWhiteColor,
            transparentBlackColor,
            transparentBlackColor
        )
        // The diagonal scales all four channels, alpha included, so 0 hides the reflection.
        val shadowMatrix = Matrix4f(
            floatArrayOf(
                brightness, 0f, 0f, 0f,
                0f, brightness, 0f, 0f,
                0f, 0f, brightness, 0f,
                0f, 0f, 0f, brightness
            )
        )
        // The original is drawn on top of the reflection.
        return image.compositedOver(
            background = brightenedImage
                .applying(PGColorMatrixFilter()) {
                    it.matrix = shadowMatrix
                }
                .applying(PGMaskFilter()) {
                    it.maskImage = linearGradientImage
                }
        )
    }

    /**
     * The getter falls back to defaultValue when the key is missing or not a Float.
     */
    private var slider = FilterAction.ControlInput.SliderInput(
        valueFrom = 0f,
        valueTo = 100f,
        defaultValue = defaultValue,
        readableValue = ShadowAmountLabelGetter(this),
        getter = {
            values["inputAmount"] as? Float ?: defaultValue
        },
        setter = {
            setValue("inputAmount", it)
        }
    )
    override val defaultParameter: FilterAction.ControlInput get() = slider
}
