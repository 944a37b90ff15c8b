package com.syrerex.features.upsell.ui

import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.PurchaserInfo
import app.analytics.Event
import app.billing.SubscriptionManager

internal class OnPurchaseSuccessAction(private val viewModel: UpSellViewModel) :
    (Purchase, PurchaserInfo) -> Unit {

    override fun invoke(purchase: Purchase, purchaserInfo: PurchaserInfo) {
        // Clears cached purchaser info and requests dismissal; both arguments are unused.
        SubscriptionManager.instance.purchaserInfo = null
        viewModel.dismissRequestSource.value = Event(Unit)
    }

}
