/*
 * Finishes the edit activity, setting RESULT_OK first only when passed true; on false the result
 * is left as it was.
 */
package com.syrerex.features.template_edit.ui

import android.app.Activity

class FinishActivityLambda(
    private val activity: EditTemplateActivity,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        if (it) activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
