/*
 * A predicate that is true exactly when a concept is a WatermarkConcept, so it can filter concept
 * lists.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.concept.WatermarkConcept

object IsConceptInstanceLambda : Function1<Concept, Boolean> {
    override fun invoke(it: Concept): Boolean {
        return it is WatermarkConcept
    }
}
