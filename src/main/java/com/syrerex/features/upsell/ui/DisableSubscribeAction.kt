/*
 * Turns off the loading state of the upsell subscribe button when invoked with Unit.
 */
package com.syrerex.features.upsell.ui

import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.PhotoRoomButton

internal class DisableSubscribeAction(private val activity: UpSellActivity) : (Unit) -> Unit {

    override fun invoke(it: Unit) {
        activity.findViewById<PhotoRoomButton>(R.id.upsell_subscribe).setLoading(false)
    }

}
