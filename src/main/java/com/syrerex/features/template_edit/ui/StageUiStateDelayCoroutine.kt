/*
 * Waits 300 ms, then clears the stage view's updating state.
 */
package com.syrerex.features.template_edit.ui

import kotlinx.coroutines.delay

internal class StageUiStateDelayCoroutine(private val activity: EditTemplateActivity) {

    suspend operator fun invoke() {
        delay(300)

        activity.stageView.setUpdating(false)
    }
}
