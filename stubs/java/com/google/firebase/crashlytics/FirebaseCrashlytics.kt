// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (not served): keeps the custom keys and
// recorded exceptions in memory, in this process, for tests to read; nothing is sent anywhere.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    val customKeys = mutableMapOf<String, Any>()
    val recordedExceptions = mutableListOf<Throwable>()

    fun setCustomKey(key: String, value: Int) {
        customKeys[key] = value
    }

    fun recordException(throwable: Throwable) {
        recordedExceptions.add(throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
