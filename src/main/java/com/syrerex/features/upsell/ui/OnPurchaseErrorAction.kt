/*
 * Handles a failed purchase by clearing the cached purchaser info and publishing the error
 * message. When the user cancelled, it also fires purchaseSuccess.
 */
package com.syrerex.features.upsell.ui

import com.revenuecat.purchases.PurchasesError
import app.analytics.Event
import app.billing.SubscriptionManager

internal class OnPurchaseErrorAction(private val viewModel: UpSellViewModel) :
    (PurchasesError, Boolean) -> Unit {

    override fun invoke(error: PurchasesError, cancelled: Boolean) {
        // Cleared on every error, whether or not the purchase was cancelled.
        SubscriptionManager.instance.purchaserInfo = null

        viewModel.purchaseMessage.value = Event(error.message)
        if (cancelled) {
            viewModel.purchaseSuccess.value = Event(Unit)
        }
    }

}
