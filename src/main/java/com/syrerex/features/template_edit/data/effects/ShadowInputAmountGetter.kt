/*
 * Returns the owner's stored inputShadowAmount Float, or owner.defaultShadows when no Float is
 * stored there.
 */
package com.syrerex.features.template_edit.data.effects

internal class ShadowInputAmountGetter(
    private val owner: HighlightsShadowsEffect
) : Function0<Float> {
    override fun invoke(): Float {
        return (this.owner.values.get("inputShadowAmount") as? Float) ?: this.owner.defaultShadows
    }
}
