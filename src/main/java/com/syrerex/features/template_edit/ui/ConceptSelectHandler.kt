/*
 * Selects the concept on the activity first, then notifies it through onConceptSelected, in that
 * order.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.features.template_edit.data.concept.Concept

class ConceptSelectHandler(private val activity: EditTemplateActivity) : (Concept) -> Unit {

    override fun invoke(concept: Concept) {
        activity.selectConcept(concept = concept)
        activity.onConceptSelected(concept = concept)
    }
}
