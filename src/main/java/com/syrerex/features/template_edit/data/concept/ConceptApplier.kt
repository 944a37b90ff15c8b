/*
 * Selects the given concept through the handler, passing true, and does nothing when the handler
 * is null.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.template_edit.data.action.ActionHandler

internal object ConceptApplier : (Concept, ActionHandler?) -> Unit {

    override fun invoke(concept: Concept, handler: ActionHandler?) {
        handler?.selectConcept(concept, true)
    }
}
