/*
 * Stores the new concept list in the view model, then refreshes the stage, so the refresh comes
 * after the list is stored.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.shared.ui.Stage

class ConceptsUpdateHandler(private val activity: EditTemplateActivity) : (List<Concept>) -> Unit {

    override fun invoke(concepts: List<Concept>) {
        activity.viewModelOf().setConcepts(concepts)
        activity.findViewById<Stage>(R.id.edit_template_stage).refresh()
    }
}
