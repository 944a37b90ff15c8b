/*
 * Wraps the activity's template reset as a no-argument callback.
 */
package com.syrerex.features.template_edit.ui

private class ResetTemplateAction(private val activity: EditTemplateActivity) : Function0<Unit> {


    override fun invoke() {
        activity.resetTemplate()
    }

}
