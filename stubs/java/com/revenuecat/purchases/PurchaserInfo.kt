// Stand-in for RevenueCat's PurchaserInfo, EntitlementInfos, EntitlementInfo and PeriodType
// (4.x): what the Purchases stand-in knows of the store account's purchases.
package com.revenuecat.purchases

import java.util.Date

class PurchaserInfo internal constructor(val entitlements: EntitlementInfos)

class EntitlementInfos internal constructor(val all: Map<String, EntitlementInfo>) {
    val active: Map<String, EntitlementInfo>
        get() = all.filterValues { it.isActive }

    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class EntitlementInfo internal constructor(
    val identifier: String,
    val isActive: Boolean,
    val willRenew: Boolean,
    val periodType: PeriodType,
    val originalPurchaseDate: Date,
    val expirationDate: Date?,
    val billingIssueDetectedAt: Date?
)

enum class PeriodType { NORMAL, INTRO, TRIAL }
