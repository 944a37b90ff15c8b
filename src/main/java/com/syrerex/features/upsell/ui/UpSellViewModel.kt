package com.syrerex.features.upsell.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.analytics.Event
import com.revenuecat.purchases.Offerings

/**
 * Holds the upsell screen's streams. Each one is written only through its private mutable field
 * and handed out as read-only LiveData, so observers can read values but cannot post them.
 */
class UpSellViewModel : ViewModel() {

    private val offerings = MutableLiveData<Event<Offerings>>()
    private val offeringsLiveData: LiveData<Event<Offerings>> = offerings

    private val errorMessage = MutableLiveData<Event<String>>()
    private val errorMessageLiveData: LiveData<Event<String>> = errorMessage

    private val purchaseMessage = MutableLiveData<Event<String>>()
    private val purchaseMessageLiveData: LiveData<Event<String>> = purchaseMessage

    private val purchaseSuccess = MutableLiveData<Event<Unit>>()
    private val purchaseSuccessLiveData: LiveData<Event<Unit>> = purchaseSuccess

    private val dismissRequest = MutableLiveData<Event<Unit>>()
    private val dismissRequestLiveData: LiveData<Event<Unit>> = dismissRequest

    /**
     * These getters return the same instances on every call.
     */
    fun getOfferings(): LiveData<Event<Offerings>> = offeringsLiveData
    fun getErrorMessage(): LiveData<Event<String>> = errorMessageLiveData
    fun getPurchaseMessage(): LiveData<Event<String>> = purchaseMessageLiveData
    fun getDismissRequest(): LiveData<Event<Unit>> = dismissRequestLiveData
    fun getPurchaseSuccess(): LiveData<Event<Unit>> = purchaseSuccessLiveData
}
