package com.syrerex.application

/**
 * The analytics events that AnalyticsTracker also sends to Facebook: the first open, sign-in,
 * the subscription screen and exports.
 */
object FacebookEventsList {
    val allEvents = listOf("First Open", "Login:Success", "Upsell:Show", "Upsell:Ask", "Upsell:Grant", "Export")
}
