/*
 * Keeps user state in a process-wide singleton: the signed-in identity, synced preferences and
 * values stored through PreferencesStore. init(context) must run before any member that reads
 * sharedPreferencesUtil, because that lateinit field is only assigned there. init also captures
 * the previous launch's last-opened version before incrementSession overwrites it, and
 * getFeatureForCurrentVersion relies on that captured value. setup(id) stores the id and
 * asynchronously loads preferences from Firestore, falling back to the local JSON copy on error.
 * updateUserPreferences writes both copies.
 */
package com.syrerex.models

import android.content.Context
import android.util.Size
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import app.analytics.AnalyticsTracker
import app.storage.PreferencesStore
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.syrerex.features.picker_font.data.PhotoRoomFont
import analytics.session.InstanceRegistry
import com.google.firebase.auth.ktx.auth
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import org.json.JSONObject
import util.log.Logger

@Keep
object User {

    // region Definitions

    private lateinit var sharedPreferencesUtil: PreferencesStore

    /**
     * Updated with postValue, so observers receive the id on the main thread some time after
     * setup, not synchronously.
     */
    val identifier = MutableLiveData<String>()

    /**
     * Set only by setUserId. It becomes the Firestore document id used by updateUserPreferences.
     */
    private var userId = ""

    private var isInitialized = false

    /** The last-opened version that the previous launch left, read before this launch writes its own. */
    private var previousOpenedVersion: String? = null

    /**
     * Gson keys come from SerializedName, so the stored JSON keys stay fixed even if the fields
     * are renamed.
     */
    @Keep
    class Preferences {
        @SerializedName("signInMethod")
        var signInMethod = ""
        @SerializedName("favoriteFonts")
        var favoriteFonts: List<PhotoRoomFont> = ArrayList()
    }

    /**
     * The getter ignores the backing field and always reads storage. Setting null stores "", so a
     * later read returns "".
     */
    var lastSyncDate: String? = ""
        get() = sharedPreferencesUtil.getString("lastSyncDate", "")
        set(value) {
            field = value
            sharedPreferencesUtil.putString("lastSyncDate", value ?: "")
        }

    var preferences = Preferences()

    /**
     * Kept only in memory, so it starts at 1 again in every process.
     */
    var lastShareMediaCount = 1

    /**
     * Read from storage on every access and null when the key was never written.
     */
    var templateSourceIdForBatchMode: String? = null
        get() = sharedPreferencesUtil.getString("templateIdForBatchMode", null)
        set(value) {
            field = value
            sharedPreferencesUtil.putString("templateIdForBatchMode", value)
        }

    // endregion

    // region Public methods

    val isLogged: Boolean
        get() {
            // An anonymous Firebase user counts as not logged in, although uid below still returns
            // that user's id.
            val currentUser = Firebase.auth.currentUser
            return currentUser != null && !currentUser.isAnonymous
        }

    val uid: String?
        get() {
            val currentUser = Firebase.auth.currentUser
            return currentUser?.uid
        }

    /**
     * The order matters: LastOpenedVersion is read here before incrementSession writes "2.0.1".
     * Reversing the two would make the previous version always equal the current one.
     */
    fun init(context: Context) {
        sharedPreferencesUtil = PreferencesStore(context)
        isInitialized = true
        previousOpenedVersion = sharedPreferencesUtil.getString("LastOpenedVersion", null)

        incrementSession()
    }

    /**
     * The key must match the "FeatureSeen_" key read in getFeatureForCurrentVersion.
     */
    fun saveFeatureSeen(featureId: String) {
        val featureKey = "FeatureSeen_$featureId"
        sharedPreferencesUtil.putBoolean(featureKey, true)
    }

    /**
     * The id is set first, but preferences are replaced later, in the Firestore callback.
     */
    fun setup(id: String) {
        setUserId(id)

        fetchUserPreferences(id)
    }

    /**
     * The local copy is written synchronously before the Firestore write. SetOptions.merge only
     * overwrites the fields sent, and a failure is just logged.
     */
    fun updateUserPreferences() {

        val gson = Gson()
        sharedPreferencesUtil.putString("userPreferences", gson.toJson(preferences))

        // save to firebase
        val task = FirebaseFirestore.getInstance()
            .collection("userPreferences")
            .document(userId)
            .set(preferences, SetOptions.merge())
        task.addOnSuccessListener {
            Logger.debug("User preferences updated!")
        }
        task.addOnFailureListener { error ->
            Logger.debug("User preferences update failed: ${error.message}")
        }
    }

    // endregion

    // region Private methods

    private fun incrementSession() {

        // A missing FirstInstalledVersion marks a first launch. The String setUserProperty also
        // stores that key locally, so later launches take the else branch.
        val firstInstalledVersion = sharedPreferencesUtil.getString("FirstInstalledVersion", null)

        if (firstInstalledVersion == null) {
            setUserProperty("FirstInstalledVersion", "2.0.1")
            setUserProperty("FirstInstalledBuild", 222.toString())
            AnalyticsTracker.logEvent("First Open", null)
        } else {
            Logger.debug("App was installed before")
        }

        // Written on every launch, after the first-install check has read storage.
        sharedPreferencesUtil.putString("LastOpenedVersion", "2.0.1")

        // Get session count from share pref
        val sessionCount = sharedPreferencesUtil.getInt("session Count", 0) + 1
        // "session Count" is increased every time the app is opened
        setUserProperty("session Count", sessionCount)
        Logger.debug("Session count is $sessionCount")
    }

    private fun setUserId(value: String) {
        userId = value
        identifier.postValue(value)
    }

    /**
     * Fans an int property out to InstanceRegistry, Firebase Analytics, Intercom and local
     * storage. Firebase gets the value as a string under the key with spaces turned into
     * underscores, so "session Count" becomes "session_Count". For example, a stored 4 becomes 5
     * and is saved back with putInt.
     */
    private fun setUserProperty(key: String, value: Int) {

        val property = JSONObject()
        property.put(key, value)
        InstanceRegistry.getInstance().setUserProperties(property)

        // Firebase
        Firebase.analytics.setUserProperty(key.replace(" ", "_"), value.toString())

        // Intercom
        val userAttribute = UserAttributes.Builder()
            .withCustomAttribute(key, value)
            .build()
        Intercom.client().updateUser(userAttribute)

        // Shared preferences
        sharedPreferencesUtil.putInt(key, value)
    }

    /**
     * String overload of the same fan-out. It stores the value with putString, so the key must be
     * read back with getString.
     */
    private fun setUserProperty(key: String, value: String) {

        val property = JSONObject()
        property.put(key, value)
        InstanceRegistry.getInstance().setUserProperties(property)

        // Firebase
        Firebase.analytics.setUserProperty(key.replace(" ", "_"), value)

        // Intercom
        val userAttribute = UserAttributes.Builder()
            .withCustomAttribute(key, value)
            .build()
        Intercom.client().updateUser(userAttribute)

        // Shared preferences
        sharedPreferencesUtil.putString(key, value)
    }

    /**
     * Returns 0x0 when no custom size was ever saved.
     */
    fun getCustomSize(): Size {
        val width = sharedPreferencesUtil.getInt("CustomSizeWidth", 0)
        val height = sharedPreferencesUtil.getInt("CustomSizeHeight", 0)
        return Size(width, height)
    }

    fun saveCustomSize(size: Size) {
        sharedPreferencesUtil.putInt("CustomSizeWidth", size.width)
        sharedPreferencesUtil.putInt("CustomSizeHeight", size.height)
    }

    /**
     * Returns null when the first-installed version and the one the previous launch last opened
     * match, including when both are absent, and when that launch stored no last-opened version.
     */
    fun getFeatureForCurrentVersion(): FeatureHighlight? {

        val firstInstalledVersion = sharedPreferencesUtil.getString("FirstInstalledVersion", null)
        val lastOpenedVersion = previousOpenedVersion

        if (firstInstalledVersion == lastOpenedVersion) return null

        if (lastOpenedVersion == null) return null

        // Find all the feature seen since last version and take the oldest
        val highlightsToTest = ArrayList<FeatureHighlight>()

        // Compares version strings character by character, not numerically. With a previous
        // version of "1.4.0", "1.5.5" compares greater and is kept; with "2.0.1" it is dropped.
        FeatureHighlight.values().forEach {
            if (it.appVersion.compareTo(lastOpenedVersion) >= 0) {
                highlightsToTest.add(it)
            }
        }

        // Picks the lowest version string among the candidates, and returns null when none
        // qualified.
        val previousFeatureSeen = highlightsToTest.minByOrNull { highlight -> highlight.appVersion }
            ?: return null

        val featureKey = "FeatureSeen_${previousFeatureSeen.id}"
        val alreadySeen = sharedPreferencesUtil.getBoolean(featureKey, false)
        // The highlight is returned only while its FeatureSeen flag is still false, so once
        // saveFeatureSeen runs for that id it is no longer offered.
        return if (!alreadySeen) {
            // Found last feature seen is not equal to current version and has never been seen.
            return previousFeatureSeen
        } else {
            null
        }
    }

    // Used to retrieve the preferences saved locally
    private fun fetchUserPreferencesLocally() {

        // Any exception while reading or parsing is caught and logged, and preferences keep their
        // previous value.
        try {
            val gson = Gson()
            val preferencesString = sharedPreferencesUtil.getString("userPreferences", null)
            preferences = gson.fromJson(preferencesString, Preferences::class.java)
        } catch (ex: Exception) {
            Logger.debug("Error when parsing preferences")
            ex.printStackTrace()
        }
    }

    private fun fetchUserPreferences(userId: String) {
        val task = FirebaseFirestore.getInstance()
            .collection("userPreferences")
            .document(userId)
            .get()
        // A document with no data leaves preferences unchanged without consulting the local copy.
        // Only a parse exception falls back to it.
        task.addOnSuccessListener { documentSnapshot ->
            try {
                val gson = Gson()
                val data = documentSnapshot?.data
                if (data != null) {
                    val json = gson.toJson(data)
                    preferences = gson.fromJson(json, Preferences::class.java)
                }
            } catch (ex: Exception) {
                Logger.debug("Error when parsing preferences")
                fetchUserPreferencesLocally()
            }
        }
        // A failed Firestore read falls back to the last locally saved JSON.
        task.addOnFailureListener { exception ->
            Logger.error("Error when getting preferences: ${exception.message}")
            exception.printStackTrace()
            fetchUserPreferencesLocally()
        }
    }

    // endregion
}
