/*
 * Wraps the activity's back action as a no-argument function callback.
 */
package com.syrerex.features.template_edit.ui

class EditTemplateActivityAction(private val activity: EditTemplateActivity) : Function0<Unit> {
    override fun invoke() {
        activity.onBackAction()
    }

}
