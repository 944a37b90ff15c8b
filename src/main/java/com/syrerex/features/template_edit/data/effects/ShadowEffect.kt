/*
 * Builds a drop shadow from the image's own shape and places it behind the image. Five inputs keep
 * offset, skew, blur radius, colour and intensity in the effect's values map, each with its own
 * default. apply masks a solid colour with the alpha of the intermediate image, optionally skews
 * it across the concept's bounding box, and blurs it at one fifth size. It then scales it back,
 * moves it by the offset and composites the intermediate over it.
 */
package com.syrerex.features.template_edit.data.effects

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput.ColorInput
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput.PointInput
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput.SliderInput
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGDiscBlurFilter
import com.syrerex.photograph.filters.PGMaskFilter
import com.syrerex.photograph.filters.PGPerspectiveTransformFilter
import com.syrerex.photograph.utils.applying
import com.syrerex.photograph.utils.compositedOver
import com.syrerex.photograph.utils.maskFromAlpha
import kotlin.math.roundToInt

class ShadowEffect : BaseEffect() {

    /**
     * Defaults to 32 in each direction when no translation is stored. The setter writes both keys
     * straight into values.
     */
    val offsetInput = PointInput(
        getter = {
            val x = values["translationX"] as? Float ?: 32f
            val y = values["translationY"] as? Float ?: 32f
            PointF(x, y)
        },
        setter = { value ->
            values["translationX"] = value.x
            values["translationY"] = value.y
        }
    )

    /**
     * With the default of zero on both axes, apply skips the perspective skew entirely.
     */
    val skewInput = PointInput(
        getter = {
            val x = values["translation3DX"] as? Float ?: 0f
            val y = values["translation3DY"] as? Float ?: 0f
            PointF(x, y)
        },
        setter = { value ->
            values["translation3DX"] = value.x
            values["translation3DY"] = value.y
        }
    )

    /**
     * The radius is given in full-size pixels over 0–100 and defaults to 40.
     */
    val radiusInput = SliderInput(
        valueFrom = 0f,
        valueTo = 100f,
        defaultValue = 40f,
        readableValue = {
            val radius = values["radius"] as? Float ?: 40f
            radius.roundToInt().toString()
        },
        getter = {
            values["radius"] as? Float ?: 40f
        },
        setter = { value ->
            values["radius"] = value
        }
    )

    val colorInput = ColorInput(
        getter = {
            values["inputColor"] as? Color ?: Color.valueOf(Color.BLACK)
        },
        setter = { value ->
            setValue("inputColor", value)
        }
    )

    /**
     * The intensity is a 0–100 percentage that becomes the shadow's alpha in apply.
     */
    val intensityInput = SliderInput(
        valueFrom = 0f,
        valueTo = 100f,
        defaultValue = 50f,
        readableValue = { (values["intensity"] as? Float)?.roundToInt().toString() },
        getter = { values["intensity"] as? Float ?: 50f },
        setter = { values["intensity"] = it }
    )

    override fun apply(image: PGImage, concept: Concept): PGImage {
        val inputColor = colorInput.getter()
        val rawInput = radiusInput.getter()
        val intensity: Float = intensityInput.getter()
        val offset: PointF = offsetInput.getter()
        val skew: PointF = skewInput.getter()

        // The colour's channels are kept and its alpha replaced, so intensity 50 gives alpha 0.5.
        var shadowColor = Color.valueOf(inputColor.red(), inputColor.green(), inputColor.blue(), intensity / 100)

        // The same intermediate is both the mask source here and the layer composited on top at
        // the end.
        val intermediate = image.insertingIntermediate()

        // Masking a solid colour image by the intermediate's alpha gives a silhouette of the
        // content in the shadow colour.
        var image = PGImage(shadowColor).applying(PGMaskFilter()) {
            it.maskImage = intermediate.maskFromAlpha()
        }

        if (skew.x != 0f || skew.y != 0f) {
            // Keep the bottom of the bounding box in place and shift its top by the skew amount
            val boundingBox = concept.boundingBox
            val contentSize = concept.sourceSize

            // The bounding box is fractional, so it is scaled by the source size. For example,
            // left 0.25 of an 800 wide source gives 200 pixels.
            val rect = RectF(
                boundingBox.left * contentSize.width,
                boundingBox.top * contentSize.height,
                boundingBox.right * contentSize.width,
                boundingBox.bottom * contentSize.height
            )

            val topLeftPoint = PointF(rect.left + skew.x, rect.top + skew.y)
            val topRightPoint = PointF(rect.right + skew.x, rect.top + skew.y)
            val bottomLeftPoint = PointF(rect.left, rect.bottom)
            val bottomRightPoint = PointF(rect.right, rect.bottom)

            // The shadow is cropped to the box before the corners below are mapped.
            image = image
                .cropped(rect)

            image = image
                .applying(PGPerspectiveTransformFilter()) { filter ->
                    filter.topLeft = topLeftPoint
                    filter.topRight = topRightPoint
                    filter.bottomLeft = bottomLeftPoint
                    filter.bottomRight = bottomRightPoint
                }
        }

        // Blur at a reduced scale, then scale back up and apply the offset
        val scaleMatrix = Matrix()
        scaleMatrix.setScale(0.2f, 0.2f)
        image = image.transformed(scaleMatrix)

        image = image.applying(PGDiscBlurFilter()) {
            // The radius is divided by 5 to match the 0.2 scale, so the default 40 becomes 8 and
            // still covers about 40 pixels at full size.
            it.radius = rawInput / 5
        }

        val offsetMatrix = Matrix()
        offsetMatrix.postScale(5f, 5f)
        // The translation is applied after scaling back up, so the offset stays in full-size
        // pixels. Reversing the order would multiply it by 5.
        offsetMatrix.postTranslate(offset.x, offset.y)

        image = image.transformed(offsetMatrix)
        // The original is composited over the shadow, so the shadow shows only around and behind
        // the content.
        return intermediate.compositedOver(image)
    }
}
