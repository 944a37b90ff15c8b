/*
 * Exposure adjustment built like the contrast effect: the rawInput slider value from -100 to 100
 * goes through interpolateValue and becomes the exposure of a PGExposureFilter run on the input.
 */
package com.syrerex.features.template_edit.data.effects

import com.syrerex.features.home.data.interpolateValue
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGExposureFilter
import com.syrerex.photograph.utils.applying
import app.imageutil.formatFloat

class ExposureEffect(val amount: Float = 0f) : BaseEffect() {

    private val parameter = FilterAction.ControlInput.SliderInput(
        valueFrom = -100f,
        valueTo = 100f,
        defaultValue = amount,
        readableValue = {
            (values["rawInput"] as? Float)?.let { formatFloat(it) }.toString()
        },
        getter = {
            (values["rawInput"] as? Float) ?: amount
        },
        setter = {
            setValue("rawInput", it)
        },
    )


    override val defaultParameter: FilterAction.ControlInput
        get() = parameter

    override fun apply(inputImage: PGImage, data: Concept): PGImage {
        val rawInput = parameter.getter()
        // The ranges pair slider -100, 0 and 100 with exposure -10, 0 and 10, so both ends sit
        // symmetrically about zero and the default amount 0 lines up with 0.
        val inputRange = ValueRange(-100f, 0f, 100f)
        val outputRange = ValueRange(-10f, 0f, 10f)

        return inputImage.applying(PGExposureFilter()) {
            it.exposure = interpolateValue(rawInput, inputRange, outputRange)
        }
    }

}
