/*
 * Starts UpSellActivity for a result under request code 102, the code its result comes back with.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.features.upsell.ui.UpSellActivity

class UpSellLauncher(private val activity: EditTemplateActivity) : () -> Unit {

    override fun invoke() {
        activity.startActivityForResult(UpSellActivity.createIntent(activity), 102)
    }
}
