/*
 * Sends a tapped concept to onConceptEdited when select is true and to onConceptChanged otherwise;
 * a null listener drops it.
 */
package com.syrerex.shared.ui

import com.syrerex.features.template_edit.data.concept.Concept

internal suspend fun Stage.StageTapResultCoroutine(
    select: Boolean,
    thisConcept: Concept
) {
    if (select) {
        onConceptEdited?.invoke(thisConcept)
    } else {
        onConceptChanged?.invoke(thisConcept)
    }
}
