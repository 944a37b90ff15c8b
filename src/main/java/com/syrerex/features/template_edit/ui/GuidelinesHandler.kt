package com.syrerex.features.template_edit.ui

import com.syrerex.editorphotoscamera.R
import com.syrerex.models.Guideline
import com.syrerex.shared.ui.GuidelinesView

class GuidelinesHandler(private val activity: EditTemplateActivity) : (ArrayList<*>) -> Unit {

    override fun invoke(guidelines: ArrayList<*>) {
        // The stage sends Guideline items; the view takes them as such.
        activity.findViewById<GuidelinesView>(R.id.edit_template_guidelines).setGuidelines(
            guidelines = guidelines.filterIsInstance<Guideline>()
        )

    }
}
