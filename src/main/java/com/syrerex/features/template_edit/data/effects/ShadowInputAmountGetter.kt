package com.syrerex.features.template_edit.data.effects

/**
 * Supplies the current shadow amount, for use as a control's value getter.
 */
internal class ShadowInputAmountGetter(
    private val owner: HighlightsShadowsEffect
) : Function0<Float> {
    override fun invoke(): Float {
        val values = this.owner.values
        val getValue = values.get("inputShadowAmount")
        val cast = getValue as? Float
        // Falls back to the effect's default when the key is unset or holds a non-Float.
        val box = cast ?: this.owner.defaultShadows
        return box
    }
}
