/*
 * Copies attributes from each default coded action onto the concept's filter item with the same
 * name, then applies that item. Names with no match are skipped.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.models.DefaultEditActions

internal object CodedActionBinder : (Concept, ActionHandler?) -> Unit {
    override fun invoke(concept: Concept, handler: ActionHandler?) {
        val filterItems = concept.filterItems
        DefaultEditActions.actions.forEach { codedAction ->
            filterItems.filter {
                it.name == codedAction.name
            }.firstOrNull()?.let { action ->
                action.applyAttributes(codedAction)
                // No handler is passed when the item is applied.
                action.apply(concept, null)
            }
        }
    }
}
