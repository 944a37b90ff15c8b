package app.deeplink

import android.net.Uri
import app.analytics.AnalyticsTracker

/** Takes the app links the app is opened with. */
class DeepLinkResolver {

    fun resolve(uri: Uri, source: EventSource) {
        AnalyticsTracker.logDeepLink(uri, source)
    }
}
