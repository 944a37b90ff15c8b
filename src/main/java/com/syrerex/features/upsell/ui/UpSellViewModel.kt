/*
 * Holds the upsell screen's LiveData streams. Each value is wrapped in Event, and the activity
 * consumes it through EventObserver.
 */
package com.syrerex.features.upsell.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.analytics.Event
import com.revenuecat.purchases.Offerings

/**
 * Holds the upsell screen's streams. Each one is written through its mutable field (by the
 * screen's callbacks) and handed out as read-only LiveData to the observers.
 */
class UpSellViewModel : ViewModel() {

    /**
     * Each stream is a pair: an internal mutable field that callbacks post to, and a private
     * read-only alias handed out by the matching getter.
     */
    internal val offerings = MutableLiveData<Event<Offerings>>()
    private val offeringsLiveData: LiveData<Event<Offerings>> = offerings

    internal val errorMessage = MutableLiveData<Event<String>>()
    private val errorMessageLiveData: LiveData<Event<String>> = errorMessage

    internal val purchaseMessage = MutableLiveData<Event<String>>()
    private val purchaseMessageLiveData: LiveData<Event<String>> = purchaseMessage

    internal val purchaseSuccess = MutableLiveData<Event<Unit>>()
    private val purchaseSuccessLiveData: LiveData<Event<Unit>> = purchaseSuccess

    internal val dismissRequest = MutableLiveData<Event<Unit>>()
    private val dismissRequestLiveData: LiveData<Event<Unit>> = dismissRequest

    /**
     * The getters return the read-only aliases, so observers can read the streams but cannot post
     * to them through these types.
     */
    fun getOfferings(): LiveData<Event<Offerings>> = offeringsLiveData
    fun getErrorMessage(): LiveData<Event<String>> = errorMessageLiveData
    fun getPurchaseMessage(): LiveData<Event<String>> = purchaseMessageLiveData
    fun getDismissRequest(): LiveData<Event<Unit>> = dismissRequestLiveData
    fun getPurchaseSuccess(): LiveData<Event<Unit>> = purchaseSuccessLiveData
}
