/*
 * Wraps the activity's refresh so it can be passed as a no-argument callback.
 */
package com.syrerex.features.template_edit.ui

private class EditTemplateActivityRefreshAction(private val activity: EditTemplateActivity) : Function0<Unit> {


    override fun invoke() {
        activity.refresh()
    }

}
