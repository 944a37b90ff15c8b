/*
 * Shifts the image's hue from one slider. The stored rawInput value, or the constructor amount
 * when none is stored, is passed with two ValueRange triples to interpolateValue. The result
 * becomes the hue of a PGHueFilter.
 */
package com.syrerex.features.template_edit.data.effects

import com.syrerex.features.home.data.interpolateValue
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput
import com.syrerex.features.template_edit.data.action.FilterAction.ControlInput.SliderInput
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGHueFilter
import com.syrerex.photograph.utils.applying
import app.imageutil.formatValue

class HueEffect(
    private val amount: Float = 0f
) : BaseEffect() {

    private val control = SliderInput(
        -100f,
        100f,
        amount,
        { (values["rawInput"] as? Float)?.formatValue().toString() },
        { values["rawInput"] as? Float ?: amount },
        { setValue("rawInput", it) }
    )

    override val defaultParameter: ControlInput
        get() = control

    override fun apply(image: PGImage, concept: Concept): PGImage {

        val rawInput = control.getter()

        // The slider's ends and centre pair with -0.5, 0 and 0.5, so the default amount of 0 lines
        // up with an output of 0.
        val inputRange = ValueRange(-100f, 0f, 100f)
        val outputRange = ValueRange(-0.5f, 0f,  0.5f)

        return image.applying(PGHueFilter()) {
            it.hue = interpolateValue(rawInput, inputRange, outputRange)
        }
    }
}
