/*
 * Passes a concept to the handler's concept-edit callback, and does nothing when the handler is
 * null.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.template_edit.data.action.ActionHandler

object ConceptEditApplier : (Concept, ActionHandler?) -> Unit {
    override fun invoke(concept: Concept, handler: ActionHandler?) {
        handler?.onConceptEdit(concept)
    }
}
