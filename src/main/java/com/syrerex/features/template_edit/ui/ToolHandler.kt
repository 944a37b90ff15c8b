/*
 * Applies one tool to the view model's current concept, then refreshes the stage, commits the
 * change and returns to the editor stage; with no current concept it does nothing.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.app.model.Tool
import com.syrerex.shared.ui.Stage

class ToolHandler(private val activity: EditTemplateActivity) : (Tool) -> Unit {

    override fun invoke(tool: Tool) {
        val concept = activity.viewModelOf().getCurrentConcept()
        if (concept != null) {
            tool.apply(concept, activity)
            activity.findViewById<Stage>(R.id.edit_template_stage).refresh()
            activity.viewModelOf().commitChanges()
            activity.showEditorStage()
        }
    }
}
