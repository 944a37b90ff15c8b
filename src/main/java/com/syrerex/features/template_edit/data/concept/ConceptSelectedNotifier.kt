/*
 * Stateless action that forwards the acted-on concept to the handler's selection callback; with no
 * handler, nothing happens.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.template_edit.data.action.ActionHandler

internal object ConceptSelectedNotifier : (Concept, ActionHandler?) -> Unit {
    override operator fun invoke(concept: Concept, handler: ActionHandler?) {
        handler?.onConceptSelected(concept)
    }
}
