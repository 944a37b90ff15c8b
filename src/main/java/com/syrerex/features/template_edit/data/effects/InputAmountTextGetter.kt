/*
 * Formats the stored "inputAmount" as text, rounded to the nearest whole number, with no fallback
 * to the amount.
 */
package com.syrerex.features.template_edit.data.effects

import kotlin.math.roundToInt

class InputAmountTextGetter(private val effect: VerticalPerspectiveEffect) : () -> String {
    override fun invoke(): String {
        val inputAmount = effect.values["inputAmount"] as? Float
        return inputAmount?.roundToInt().toString()
    }
}
