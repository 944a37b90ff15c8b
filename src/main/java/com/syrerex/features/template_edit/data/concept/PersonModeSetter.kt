/*
 * Reports a change of the concept's mask to the PERSON type through the handler, and does nothing
 * when the handler is null.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.models.LabeledMask

internal object PersonModeSetter : (Concept, ActionHandler?) -> Unit {
    override fun invoke(concept: Concept, handler: ActionHandler?) {
        handler?.onMaskChanged(concept, LabeledMask.MaskType.PERSON)
    }
}
