package app.deeplink

/**
 * How a deep link reached the app, as AnalyticsTracker.logDeepLink reports it.
 */
enum class EventSource {
    OPEN_URL,
    USER_ACTIVITY
}
