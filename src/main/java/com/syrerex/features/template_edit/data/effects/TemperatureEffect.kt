/*
 * Color temperature adjustment: a slider value from -100 to 100, stored under inputAmount, is
 * mapped by interpolateValue onto a temperature for a PGColorTemperatureFilter applied to the
 * input.
 */
package com.syrerex.features.template_edit.data.effects

import com.syrerex.features.home.data.interpolateValue
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGColorTemperatureFilter
import com.syrerex.photograph.utils.applying
import app.imageutil.formatFloat

internal class TemperatureEffect(private val amount: Float = 0f) : BaseEffect() {

    private val parameter = FilterAction.ControlInput.SliderInput(
        valueFrom = -100f,
        valueTo = 100f,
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
        val inputRange = ValueRange(-100f, 0f, 100f)
        // The products come to 10000, 6500 and 2000, paired in order with slider -100, 0 and 100,
        // so the output points fall as the slider rises and the default amount 0 lines up with
        // 6500.
        val outputRange = ValueRange(1000f * (10f), 650f * (10f), 200f * (10f))

        return inputImage.applying(PGColorTemperatureFilter()) {
            it.temperature = interpolateValue(rawInput, inputRange, outputRange)
        }
    }

}
