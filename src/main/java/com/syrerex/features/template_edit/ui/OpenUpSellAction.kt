/*
 * Starts the upsell screen for a result under request code 103, so the activity's result handling
 * can tell this reply apart.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.features.upsell.ui.UpSellActivity

internal class OpenUpSellAction(private val activity: EditTemplateActivity) : Function0<Unit> {


    override fun invoke() {
        activity.startActivityForResult(UpSellActivity.createIntent(activity), 103)
    }

}
