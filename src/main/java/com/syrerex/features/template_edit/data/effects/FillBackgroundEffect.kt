package com.syrerex.features.template_edit.data.effects

import android.graphics.Color
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import logging.utils.Logger

internal class FillBackgroundEffect(colorValue: Color = Color.valueOf(-1)) : BaseEffect() {

    val colorParameter = FilterAction.ControlInput.ColorInput(
        colorGetter = {
            (values["inputColor"] as? Color) ?: Color.valueOf(-1)
        },
        colorSetter = {
            setValue("inputColor", it)
        },
    )


    override val defaultParameter: FilterAction.ControlInput
        get() = colorParameter

    override fun apply(inputImage: PGImage, data: Concept): PGImage {

        val colorValue = colorParameter.colorGetter() as Color
        Logger.log("FillBackgroundEffect: $colorValue")
        // Only the input's extent is used, to size the fill; none of its pixels appear in the
        // result.
        return PGImage(colorValue).cropped(inputImage.extent())

    }

}
