package com.syrerex.application

/**
 * The analytics events that AnalyticsTracker also sends to Facebook: the sign-in, subscription and
 * export steps.
 */
object FacebookEventsList {

    val allEvents = listOf(
        "First Open",
        "Login:Success",
        "Upsell:Show",
        "Upsell:Ask",
        "Upsell:Grant",
        "Export"
    )
}
