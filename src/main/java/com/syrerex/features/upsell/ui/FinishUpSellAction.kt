/*
 * Marks the upsell activity's result as OK and then closes it through finishAfterTransition.
 */
package com.syrerex.features.upsell.ui

import android.app.Activity

internal class FinishUpSellAction(private val activity: UpSellActivity) : () -> Unit {

    override fun invoke() {
        activity.setResult(Activity.RESULT_OK)
        activity.finishAfterTransition()
    }

}
