/*
 * Changes image saturation from a −100 to 100 slider whose value is stored under "rawInput". apply
 * reads that value and passes the mapped level to a saturation filter.
 */
package com.syrerex.features.template_edit.data.effects

import com.syrerex.features.home.data.interpolateValue
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGSaturationFilter
import com.syrerex.photograph.utils.applying
import app.imageutil.formatValue

class SaturationEffect(private val defaultValue: Float = 0f) : BaseEffect() {
    override fun apply(image: PGImage, concept: Concept): PGImage {
        val saturation = slider.getter()
        val inputRange = ValueRange(-100f, 0f, 100f)
        // These ranges pair slider values −100, 0 and 100 with saturation 0, 1 and 2, so the
        // default 0 pairs with an unchanged level of 1.
        val outputRange = ValueRange(0f, 1f, 2f)
        return image.applying(PGSaturationFilter()) {
            it.saturation = interpolateValue(saturation, inputRange, outputRange)
        }
    }

    private val slider = FilterAction.ControlInput.SliderInput(
        valueFrom = -100f,
        valueTo = 100f,
        defaultValue = defaultValue,
        readableValue = {
            val rawInput = values["rawInput"] as? Float
            (if (rawInput != null) {
                formatValue(rawInput)
            } else {
                null
            }).toString()
        },
        getter = {
            values["rawInput"] as? Float ?: defaultValue
        },
        setter = {
            setValue("rawInput", it)
        }
    )
    override val defaultParameter: FilterAction.ControlInput get() = slider
}
