/*
 * Removes every filter in the effect category from the concept and keeps all the others in their
 * order. The handler is never used.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.template_edit.data.action.ActionCategory
import com.syrerex.features.template_edit.data.action.ActionHandler

internal object RemoveMatchingActions : (Concept, ActionHandler?) -> Unit {
    override fun invoke(concept: Concept, handler: ActionHandler?) {
        concept.filters = concept.filters.filterNot { it.category == ActionCategory.effect }
    }
}
