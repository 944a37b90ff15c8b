package com.syrerex.features.template_edit.data.effects

import app.imageutil.formatValue

internal class ShadowAmountLabelGetter(
    private val owner: BrightnessEffect
) : Function0<String> {
    override fun invoke(): String {
        val values = this.owner.values
        val getValue = values.get("inputAmount")
        val cast = getValue as? Float
        // When the key is unset, the null here becomes the label "null".
        val str = cast?.formatValue()
        return str.toString()
    }
}
