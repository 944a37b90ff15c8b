/*
 * Writes a new slider value to the effect under "inputAmount" using setValue.
 */
package com.syrerex.features.template_edit.data.effects

class InputAmountSetter(private val effect: VerticalPerspectiveEffect) : (Float) -> Unit {
    override fun invoke(value: Float) {
        effect.setValue("inputAmount", value)
    }
}
