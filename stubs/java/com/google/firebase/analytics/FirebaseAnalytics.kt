// Stand-in for Firebase Analytics' FirebaseAnalytics (not served): keeps what it receives in
// memory, in this process, for tests to read; nothing is sent anywhere.
package com.google.firebase.analytics

import android.os.Bundle

class FirebaseAnalytics private constructor() {

    val events = mutableListOf<Pair<String, Bundle?>>()
    val userProperties = mutableMapOf<String, String?>()

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    internal companion object {
        val instance = FirebaseAnalytics()
    }
}
