/*
 * Refreshes the editor after a concept changes: the stage is redrawn and shown, and the layer
 * controls are rebound unless the current concept is the background.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.editorphotoscamera.R
import com.syrerex.models.ObjectCategory
import com.syrerex.shared.ui.Stage

internal fun EditTemplateActivity.handleConceptUpdated() {
    findViewById<Stage>(R.id.edit_template_stage).refresh()
    showEditorStage()
    val concept = viewModel.getCurrentConcept()
    if (concept?.label != ObjectCategory.BACKGROUND) {
        refreshConceptControls()
    }
}
