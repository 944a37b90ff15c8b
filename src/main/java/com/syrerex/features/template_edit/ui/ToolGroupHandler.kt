/*
 * Handles a chosen tool group for the current concept. A group with one tool is applied at once,
 * and a larger group opens its tools as a list in the bottom sheet.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.app.model.ToolGroup
import com.syrerex.features.template_edit.ui.view.EditTemplateBottomSheet
import com.syrerex.shared.ui.Stage

class ToolGroupHandler(private val activity: EditTemplateActivity) : (ToolGroup) -> Unit {

    override fun invoke(toolGroup: ToolGroup) {
        val concept = activity.viewModelOf().getCurrentConcept()
        // Without a current concept nothing happens, not even the list.
        if (concept != null) {
            when {
                toolGroup.tools.size == 1 -> {
                    val tool = toolGroup.tools.single()
                    // The order is apply, refresh, commit, then return to the editor stage, so the
                    // commit records the change already applied.
                    tool.apply(concept, activity)
                    activity.findViewById<Stage>(R.id.edit_template_stage).refresh()
                    activity.viewModelOf().commitChanges()
                    activity.showEditorStage()
                }
                // An empty group matches neither branch and is ignored.
                toolGroup.tools.size > 1 -> {
                    activity.findViewById<EditTemplateBottomSheet>(R.id.edit_template_bottom_sheet)
                        .showToolsList(toolGroup.tools.toList())
                }
            }
        }
    }
}
