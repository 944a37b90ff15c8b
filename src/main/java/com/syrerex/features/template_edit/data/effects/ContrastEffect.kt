/*
 * Contrast adjustment: a slider value from -100 to 100, stored under rawInput, is mapped through
 * interpolateValue onto a contrast factor and handed to a PGContrastFilter run on the input image.
 */
package com.syrerex.features.template_edit.data.effects

import com.syrerex.features.home.data.interpolateValue
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGContrastFilter
import com.syrerex.photograph.utils.applying
import app.imageutil.formatFloat

internal class ContrastEffect(private val amount: Float = 0f) : BaseEffect() {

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
        // Uses the stored slider value, or the constructor amount when nothing has been set.
        val rawInput = parameter.getter()

        // The three points of each range are listed in the same order, so slider -100, 0 and 100
        // line up with contrast 0.25, 1 and 4, and the default amount 0 sits on the 1 point.
        val inputRange = ValueRange(-100f, 0f, 100f)
        val outputRange = ValueRange(0.25f, 1f, 4f)

        return inputImage.applying(PGContrastFilter()) {
            it.contrast = interpolateValue(rawInput, inputRange, outputRange)
        }
    }

}
