/*
 * Stores a new shadow amount through the owner's setValue under inputShadowAmount.
 */
package com.syrerex.features.template_edit.data.effects

internal class ShadowInputAmountSetter(
    private val owner: HighlightsShadowsEffect
) : Function1<Float, Unit> {
    override fun invoke(p0: Float) {
        this.owner.setValue("inputShadowAmount", p0)
    }
}
