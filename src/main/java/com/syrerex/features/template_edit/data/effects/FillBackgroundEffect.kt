/*
 * Replaces the input with a solid color taken from the inputColor entry, or from the constructor
 * color when that entry is absent, and crops it to the input's extent.
 */
package com.syrerex.features.template_edit.data.effects

import android.graphics.Color
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import util.log.Logger

internal class FillBackgroundEffect(colorValue: Color = Color.valueOf(-1)) : BaseEffect() {

    val colorParameter = FilterAction.ControlInput.ColorInput(
        getter = {
            (values["inputColor"] as? Color) ?: colorValue
        },
        setter = {
            setValue("inputColor", it)
        },
    )


    override val defaultParameter: FilterAction.ControlInput
        get() = colorParameter

    override fun apply(inputImage: PGImage, data: Concept): PGImage {

        val colorValue = colorParameter.getter()
        Logger.log("FillBackgroundEffect: $colorValue")
        // Only the extent of the input is read; none of its pixels reach the output.
        return PGImage(colorValue).cropped(inputImage.extent())

    }

}
