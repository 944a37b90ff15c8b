/*
 * Wraps the activity's template reload as a no-argument callback.
 */
package com.syrerex.features.template_edit.ui

private class ReloadTemplateAction(private val activity: EditTemplateActivity) : Function0<Unit> {


    override fun invoke() {
        activity.reloadTemplate()
    }

}
