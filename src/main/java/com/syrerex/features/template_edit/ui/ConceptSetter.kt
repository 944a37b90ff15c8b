/*
 * Only forwards the concept to the activity's selectConcept, with no further notification.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.features.template_edit.data.concept.Concept

class ConceptSetter(private val activity: EditTemplateActivity) : (Concept) -> Unit {

    override fun invoke(concept: Concept) {
        activity.selectConcept(concept = concept)
    }
}
