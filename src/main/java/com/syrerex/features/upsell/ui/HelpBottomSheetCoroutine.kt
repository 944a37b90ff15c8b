/*
 * Suspending function object that shows the given help bottom sheet on the upsell activity's
 * support fragment manager under a fixed tag.
 */
package com.syrerex.features.upsell.ui

import kotlinx.coroutines.CoroutineScope

internal class HelpBottomSheetCoroutine(
    private val sheet: HelpBottomSheetFragment,
    private val activity: UpSellActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        sheet.show(
            activity.supportFragmentManager, "up_sell_help_bottom_sheet_fragment"
        )
    }

}
