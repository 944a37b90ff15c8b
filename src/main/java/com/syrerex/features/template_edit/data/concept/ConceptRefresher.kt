/*
 * Asks the concept to load new content through its picker, passing the handler on unchanged.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.template_edit.data.action.ActionHandler

internal object ConceptRefresher : (Concept, ActionHandler?) -> Unit {

    override fun invoke(concept: Concept, handler: ActionHandler?) {
        concept.loadFromPicker(handler)
    }
}
