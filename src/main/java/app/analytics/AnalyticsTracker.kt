/*
 * Sends each app event to several analytics back ends from one shared object. init must run first:
 * until then sdk stays null and Facebook logging is skipped without any error. logEvent turns the
 * property map into a JSONObject for InstanceRegistry and into a Bundle for Firebase and Facebook,
 * while Intercom gets the raw map. logDeepLink flattens a URI into string properties and sends
 * them through logEvent.
 */
package app.analytics

import android.content.Context
import android.net.Uri
import android.os.Bundle
import analytics.session.InstanceRegistry
import app.deeplink.EventSource
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.syrerex.application.FacebookEventsList
import io.intercom.android.sdk.Intercom
import timber.log.Timber
import org.json.JSONObject

object AnalyticsTracker {

    /**
     * Written only by init; the safe call in logEvent means events logged before init never reach
     * Facebook.
     */
    private var sdk: AppEventsLogger? = null

    fun init(context: Context) {
        sdk = AppEventsLogger.newLogger(context)
    }

    // Callers reach the tracker as AnalyticsTracker.instance and log through logEvent.
    val instance: AnalyticsTracker
        get() = this

    /**
     * Send an event to the different analytics tools
     *
     * @param eventType: Event name
     * @param eventProperties: Map of event properties that will be send in the event
     */
    fun logEvent(eventType: String, eventProperties: Map<String, Any>?) {
        // Only these six value types are copied, the same set the Bundle below accepts; for any
        // other type Timber.w is called with the key.
        val firebaseProperties = JSONObject()
        eventProperties?.let {
            for (entry in eventProperties) {
                when (entry.value) {
                    is Boolean -> {
                        firebaseProperties.put(entry.key, entry.value as Boolean)
                    }
                    is String -> {
                        firebaseProperties.put(entry.key, entry.value as String)
                    }
                    is Int -> {
                        firebaseProperties.put(entry.key, entry.value as Int)
                    }
                    is Long -> {
                        firebaseProperties.put(entry.key, entry.value as Long)
                    }
                    is Float -> {
                        firebaseProperties.put(entry.key, entry.value as Float)
                    }
                    is Double -> {
                        firebaseProperties.put(entry.key, entry.value as Double)
                    }
                    else -> {
                        Timber.w("Could not log eventProperty ${entry.key}")
                    }
                }
            }
        }

        // Unsupported value types are dropped here without a warning; the warning comes only from
        // the JSON loop above.
        val params = Bundle()
        eventProperties?.forEach { key, value ->
            when (value) {
                is Boolean -> params.putBoolean(key, value)
                is String -> params.putString(key, value)
                is Int -> params.putInt(key, value)
                is Long -> params.putLong(key, value)
                is Float -> params.putFloat(key, value)
                is Double -> params.putDouble(key, value)
            }
        }

        InstanceRegistry.getInstance().logEvent(eventType, firebaseProperties)

        // Intercom
        Intercom.client().logEvent(eventType, eventProperties)

        // Firebase
        Firebase.analytics.logEvent(eventType, params)

        // Facebook
        if (FacebookEventsList.allEvents.contains(eventType))
            // Only event names listed in FacebookEventsList.allEvents go to Facebook; every event
            // still reaches the other three back ends.
            sdk?.logEvent(eventType, params)
    }

    fun logDeepLink(uri: Uri, deepLinkSource: EventSource) {
        val event: HashMap<String, String> = hashMapOf()
        event["url"] = uri.toString()
        // This when is used as a value, so every EventSource constant needs a branch here.
        event["Url Source"] = when(deepLinkSource) {
            EventSource.OPEN_URL -> "openURL"
            EventSource.USER_ACTIVITY -> "userActivity"
        }
        // Query keys are written after url and Url Source, so a query parameter named "url"
        // replaces it. Path, host and scheme are written later and replace query keys with those
        // names. For a repeated name, getQueryParameter gives its first value.
        uri.queryParameterNames.forEach { if (uri.getQueryParameter(it) != null) event[it] = uri.getQueryParameter(it).toString() }
        if (uri.path != null) event["path"] = uri.path.toString()
        if (uri.host != null) event["host"] = uri.host.toString()
        if (uri.scheme != null) event["scheme"] = uri.scheme.toString()

        logEvent("Received Link" , event)
    }
}
