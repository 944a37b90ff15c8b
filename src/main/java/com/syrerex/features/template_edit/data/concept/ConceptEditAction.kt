/*
 * Always hands editing back to the concept by calling its loadFromPicker with the given, possibly
 * null, handler.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.template_edit.data.action.ActionHandler

class ConceptEditAction : (Concept, ActionHandler?) -> Unit {

    override fun invoke(
        concept: Concept,
        session: ActionHandler?
    ) {

        concept.loadFromPicker(session = session)
    }
}
