/*
 * Wraps an error string in an Event and assigns it to the view model's errorMessage.
 */
package com.syrerex.features.upsell.ui

import app.analytics.Event

internal class OnOfferingsErrorAction(private val viewModel: UpSellViewModel) : (String) -> Unit {

    override fun invoke(error: String) {
        viewModel.errorMessage.value = Event(error)
    }

}
