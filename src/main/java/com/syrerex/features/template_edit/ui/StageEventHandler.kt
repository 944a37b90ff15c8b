/*
 * Ignores the reported stage mode and always dismisses the stage through the activity.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.shared.ui.Stage

class StageEventHandler(private val activity: EditTemplateActivity) : (Stage.Mode) -> Unit {

    override fun invoke(mode: Stage.Mode) {
        activity.dismissStage()
    }
}
