/*
 * Commits view model changes for a non-null concept when the add-to-history flag is set.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.features.template_edit.data.concept.Concept

class ConceptStateHandler(private val activity: EditTemplateActivity) : (Concept?, Boolean) -> Unit {

    override fun invoke(concept: Concept?, addToHistory: Boolean) {
        if (addToHistory && concept != null) {
            activity.viewModelOf().commitChanges()
        }
        // Runs even for a null concept, so the flag alone decides the selected state.
        activity.setConceptSelected(isSelected = addToHistory)
    }
}
