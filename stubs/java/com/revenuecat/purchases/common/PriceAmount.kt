// Stand-in for RevenueCat's SkuDetails.priceAmount helper (4.x): the price in currency units.
package com.revenuecat.purchases.common

import com.android.billingclient.api.SkuDetails

val SkuDetails.priceAmount: Double
    get() = priceAmountMicros / 1_000_000.0
