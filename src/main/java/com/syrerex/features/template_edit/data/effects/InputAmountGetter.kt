/*
 * Reads the stored "inputAmount" Float, falling back to the effect's amount when absent.
 */
package com.syrerex.features.template_edit.data.effects

class InputAmountGetter(private val effect: VerticalPerspectiveEffect) : () -> Float {
    override fun invoke(): Float {
        return effect.values["inputAmount"] as? Float ?: effect.amount
    }

}
