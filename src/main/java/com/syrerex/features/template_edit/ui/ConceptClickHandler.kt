/*
 * Handles a tap on a concept: a concept other than the view model's current one is selected, while
 * tapping the current one collapses the activity's bottom sheet.
 */
package com.syrerex.features.template_edit.ui

import app.imageutil.collapseBottomSheet
import com.syrerex.features.template_edit.data.concept.Concept

class ConceptClickHandler(private val activity: EditTemplateActivity) : (Concept) -> Unit {

    override fun invoke(concept: Concept) {
        when {
            // Uses equality, not identity.
            activity.viewModelOf().getCurrentConcept() != concept -> {
                activity.selectConcept(concept = concept)
            }
            else -> {
                collapseBottomSheet(activity.bottomSheet)
            }
        }
    }
}
