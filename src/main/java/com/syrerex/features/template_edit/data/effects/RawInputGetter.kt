/*
 * Reads the exposure effect's stored "rawInput" Float, falling back to its amount when absent.
 */
package com.syrerex.features.template_edit.data.effects

class RawInputGetter(private val effect: ExposureEffect) : () -> Float {
    override fun invoke(): Float {
        return effect.values["rawInput"] as? Float ?: effect.amount
    }
}
