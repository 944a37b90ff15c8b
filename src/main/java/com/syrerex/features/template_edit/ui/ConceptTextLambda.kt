/*
 * Receives concept text and adds it as a text concept, running the add step on the IO dispatcher
 * through a launch on the activity's view model.
 */
package com.syrerex.features.template_edit.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConceptTextLambda(
    private val activity: EditTemplateActivity,
) : Function1<String, Unit> {
    override fun invoke(conceptText: String) {
        val viewModel = activity.getViewModel()
        viewModel.launch(Dispatchers.IO) { AddTextConceptContinuation(activity, viewModel, conceptText).run() }
    }
}
