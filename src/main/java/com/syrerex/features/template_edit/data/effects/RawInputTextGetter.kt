/*
 * Formats the exposure effect's stored "rawInput" as text, rounded to a whole number.
 */
package com.syrerex.features.template_edit.data.effects

import kotlin.math.roundToInt

class RawInputTextGetter(private val effect: ExposureEffect) : () -> String {
    override fun invoke(): String {
        val rawInput = effect.values["rawInput"] as? Float
        return rawInput?.roundToInt().toString()
    }
}
