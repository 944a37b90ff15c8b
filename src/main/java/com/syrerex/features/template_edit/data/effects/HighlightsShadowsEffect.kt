/*
 * Adjusts an image's highlights and shadows. Two slider inputs keep their amounts in the inherited
 * values map under fixed keys, and apply reads them back through the getters and passes them to
 * PGHighlightsShadowsFilter. The sliders work on -100 to 100, and apply converts each amount to
 * the filter's -1 to 1 scale before setting it.
 */
package com.syrerex.features.template_edit.data.effects

import app.imageutil.formatAmount
import com.syrerex.features.home.data.interpolateValue
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGHighlightsShadowsFilter
import com.syrerex.photograph.utils.applying

class HighlightsShadowsEffect(private val defaultHighlights: Float = 0.0f, val defaultShadows: Float = 0.0f): BaseEffect() {

    /**
     * The getter falls back to defaultShadows while no Float is stored under inputShadowAmount,
     * and the setter writes through setValue, so reads and writes share that one key.
     */
    val shadows: FilterAction.ControlInput.SliderInput = FilterAction.ControlInput.SliderInput(
            valueFrom = -100.0f,
            valueTo = 100.0f,
            defaultValue = defaultShadows,
            readableValue = { "${(values["inputShadowAmount"] as? Float)?.formatAmount()}" },
            getter = object: () -> Float {
                override fun invoke(): Float {
                    return (values["inputShadowAmount"] as? Float) ?: defaultShadows
                }
            },
            setter = { value -> setValue("inputShadowAmount", value) })

    /**
     * This works like shadows, keyed by inputHighlightAmount with defaultHighlights as the
     * fallback.
     */
    val highlights: FilterAction.ControlInput.SliderInput = FilterAction.ControlInput.SliderInput(
            valueFrom = -100.0f,
            valueTo = 100.0f,
            defaultValue = defaultHighlights,
            readableValue = { "${(values["inputHighlightAmount"] as? Float)?.formatAmount()}" },
            getter = object: () -> Float {
                override fun invoke(): Float {
                    return (values["inputHighlightAmount"] as? Float) ?: defaultHighlights
                }
            },
            setter = { value -> setValue("inputHighlightAmount", value) }
        )

    /**
     * Amounts come from the getters, so an untouched slider uses its constructor default.
     */
    override fun apply(image: PGImage, concept: Concept): PGImage {
        val highlightsAmount = highlights.getter()
        val shadowsAmount = shadows.getter()
        // The two ranges pair slider points -100, 0 and 100 with filter values -1, 0 and 1, and
        // interpolateValue uses them to convert each amount.
        val ui = ValueRange(-100.0f, 0.0f, 100.0f)
        val core = ValueRange(-1.0f, 0.0f, 1.0f)
        return image.applying(PGHighlightsShadowsFilter()) { filter ->
            filter.highlights = interpolateValue(highlightsAmount, ui, core)
            filter.shadows = interpolateValue(shadowsAmount, ui, core)
        }
    }

}
