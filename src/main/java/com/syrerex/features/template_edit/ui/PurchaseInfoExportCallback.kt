/*
 * Logs an Export analytics event with the given params, marking IUP false when no entitlement is
 * active.
 */
package com.syrerex.features.template_edit.ui

import app.analytics.AnalyticsTracker
import com.revenuecat.purchases.PurchaserInfo

internal class PurchaseInfoExportCallback(private val params: HashMap<String, Any>) : Function1<PurchaserInfo, Unit> {
    override fun invoke(info: PurchaserInfo) {
        if (info.entitlements.active.isEmpty()) {
            // Only false is written; otherwise any IUP value already in params is sent unchanged.
            params["IUP"] = false
        }
        AnalyticsTracker.instance.logEvent("Export", params)
    }
}
