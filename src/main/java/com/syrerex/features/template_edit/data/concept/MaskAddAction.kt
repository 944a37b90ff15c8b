/*
 * Replaces all of a concept's filters with a single mask action; earlier filters are dropped and
 * the handler is unused.
 */
package com.syrerex.features.template_edit.data.concept

import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.features.template_edit.data.action.FilterAction

internal class MaskAddAction(
    private val maskItem: FilterAction
) : (Concept, ActionHandler?) -> Unit {
    override operator fun invoke(concept: Concept, handler: ActionHandler?) {
        concept.filters = arrayListOf(maskItem)
    }
}
