package com.syrerex.features.template_edit.ui

import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.GuidelinesView

class GuidelinesHandler(private val activity: EditTemplateActivity) : (ArrayList<*>) -> Unit {

    override fun invoke(guidelines: ArrayList<*>) {
        // The list is passed through as it is, and its element type is not checked here.
        activity.findViewById<GuidelinesView>(R.id.edit_template_guidelines).setGuidelines(
            guidelines = guidelines
        )

    }
}
