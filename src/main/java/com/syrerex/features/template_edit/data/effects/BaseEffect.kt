/*
 * Base for image effects: subclasses override apply and expose one control that reads and writes
 * the values map.
 */
package com.syrerex.features.template_edit.data.effects

import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.photograph.core.PGImage

open class BaseEffect {

    open val defaultParameter: FilterAction.ControlInput = FilterAction.ControlInput.NoneInput
    // Subclasses provide the actual effect.
    open fun apply(inputImage: PGImage, data: Concept): PGImage {
        throw NullPointerException()
    }

    val values = HashMap<String, Any>()

    /**
     * Null removes the key, so control getters fall back to their constructor default.
     */
    fun setValue(key: String, value: Any?) {
        if (value != null) {
            values[key] = value
        }
        else values.remove(key)
    }
}
