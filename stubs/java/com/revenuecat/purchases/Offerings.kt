// Stand-in for RevenueCat's Offerings, Offering and Package (4.x): built by the Purchases
// stand-in from stubs/data/billing-products.json. Packages "$rc_monthly" and "$rc_annual" are an
// offering's monthly and annual ones.
package com.revenuecat.purchases

import com.android.billingclient.api.SkuDetails

class Offerings internal constructor(val current: Offering?, val all: Map<String, Offering>) {
    operator fun get(identifier: String): Offering? = all[identifier]
}

class Offering internal constructor(val identifier: String, val availablePackages: List<Package>) {
    val monthly: Package?
        get() = availablePackages.firstOrNull { it.identifier == "\$rc_monthly" }
    val annual: Package?
        get() = availablePackages.firstOrNull { it.identifier == "\$rc_annual" }
}

class Package internal constructor(val identifier: String, val product: SkuDetails)
