/*
 * Success callback that takes a Play Billing Purchase and RevenueCat PurchaserInfo, and feeds the
 * SubscriptionManager singleton and the view model's dismissRequest holder.
 */
package com.syrerex.features.upsell.ui

import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.PurchaserInfo
import app.analytics.Event
import app.billing.SubscriptionManager

internal class OnPurchaseSuccessAction(private val viewModel: UpSellViewModel) :
    (Purchase, PurchaserInfo) -> Unit {

    override fun invoke(purchase: Purchase, purchaserInfo: PurchaserInfo) {
        // Keeps the purchaser info the purchase returned, then requests dismissal.
        SubscriptionManager.instance.purchaserInfo = purchaserInfo
        // The payload is Unit, so observers react to the Event itself.
        viewModel.dismissRequest.value = Event(Unit)
    }

}
