/*
 * Wraps the private SharedPreferences file "params" with typed getters and setters. Each put opens
 * its own editor and calls apply(). The new value is visible to readers at once, while the disk
 * write happens in the background. Getters return the given default when the key is absent.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences

class PreferencesStore (context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("params", Context.MODE_PRIVATE)

    fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    fun getString(key: String, defaultValue: String?): String? {
        return prefs.getString(key, defaultValue)
    }

    /**
     * value is the default, returned when the key is missing.
     */
    fun getStringSet(key: String, value: MutableSet<String>): Set<String>? {
        return prefs.getStringSet(key, value)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    fun putInt(key: String, value: Int) {
        with (prefs.edit()) {
            putInt(key, value)
            apply()
        }
    }

    fun putString(key: String, value: String?) {
        with (prefs.edit()) {
            // Passing null removes the key, so a later getString returns its default.
            putString(key, value)
            apply()
        }
    }

    fun putStringSet(key: String, value: MutableSet<String>) {
        with (prefs.edit()) {
            putStringSet(key, value)
            apply()
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        with (prefs.edit()) {
            putBoolean(key, value)
            apply()
        }
    }
}
