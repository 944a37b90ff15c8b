/*
 * Publishes fetched RevenueCat offerings to the view model's offerings holder, wrapped in an
 * Event.
 */
package com.syrerex.features.upsell.ui

import com.revenuecat.purchases.Offerings
import app.analytics.Event

internal class OnOfferingsAction(private val viewModel: UpSellViewModel) : (Offerings) -> Unit {

    override fun invoke(offerings: Offerings) {
        viewModel.offerings.value = Event(offerings)
    }

}
