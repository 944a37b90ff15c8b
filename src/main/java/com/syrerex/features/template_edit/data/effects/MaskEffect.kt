/*
 * Fills the shape of the input with one color: a solid image of the chosen color goes through a
 * PGMaskFilter whose mask is built from the input's alpha.
 */
package com.syrerex.features.template_edit.data.effects

import android.graphics.Color
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGMaskFilter
import com.syrerex.photograph.utils.applying
import com.syrerex.photograph.utils.maskFromAlpha

internal class MaskEffect(colorValue: Color = Color.valueOf(-1)) : BaseEffect() {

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

        // The color comes from the inputColor entry, or the constructor color when the entry is
        // absent.
        val backgroundImage = PGImage(colorParameter.getter())


        // Unlike the fill effect, this result is not cropped to the input's extent.
        return backgroundImage.applying(PGMaskFilter()) {
            it.maskImage = inputImage.maskFromAlpha()
        }

    }

}
