/*
 * Reacts to a granted purchase by logging an analytics event and hiding the plan choices, the
 * subscribe button and both catch-phrase lines. It then hands FinishUpSellAction to the activity's
 * subscribe-out animation.
 */
package com.syrerex.features.upsell.ui

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.PhotoRoomButton
import com.syrerex.shared.ui.PhotoRoomSubscriptionView
import app.analytics.AnalyticsTracker

internal class OnPurchaseGrantedAction(private val activity: UpSellActivity) : (Unit) -> Unit {

    override fun invoke(it: Unit) {
        // Logged with no parameters, before any view changes.
        AnalyticsTracker.instance.logEvent("Upsell:Grant", null)
        // The views are set to GONE rather than INVISIBLE, so they also give up their layout
        // space.
        activity.findViewById<PhotoRoomSubscriptionView>(R.id.upsell_monthly_subscription).visibility =
            View.GONE
        activity.findViewById<PhotoRoomSubscriptionView>(R.id.upsell_yearly_subscription).visibility =
            View.GONE
        activity.findViewById<PhotoRoomButton>(R.id.upsell_subscribe).visibility =
            View.GONE
        activity.findViewById<AppCompatTextView>(R.id.upsell_catch_phrase).visibility =
            View.GONE
        activity.findViewById<AppCompatTextView>(R.id.upsell_catch_phrase_subtitle).visibility =
            View.GONE
        // Setting RESULT_OK and finishing happen only when animateSubscribeOutThen invokes this callback.
        activity.animateSubscribeOutThen(FinishUpSellAction(activity))
    }

}
