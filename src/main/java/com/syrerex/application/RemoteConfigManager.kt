/*
 * Supplies local defaults for a fixed set of Firebase Remote Config keys and typed readers over
 * them. At startup, initRemoteConfig copies each currently known config value into user properties
 * for the InstanceRegistry analytics client, Firebase Analytics and Intercom, then starts a fetch.
 * Until initRemoteConfig has installed the defaults, getBoolean and getInt fall back to Firebase's
 * built-in static values rather than the ones defined here.
 */
package com.syrerex.application

import analytics.session.InstanceRegistry
import android.content.Context
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import org.json.JSONObject

object RemoteConfigManager {

	/**
	 * Each constant maps to a config key string through getKey.
	 */
	enum class RemoteConfigKey {
		MODEL,
		SEND_TO_DATADOG,
		VERSION_DATA,
		PIXABAY_KEY,
		MAX_CONCEPT_DOWNSIZE,
		CUSTOM_USPELL,
		UPSELL_ONLY_YEARLY,
		SHOULD_SHOW_NEW_UPSELL,
		NUMBER_OF_WEEKLY_SUBSCRIBER,
		CACHE_FIREBASE_ASSETS,
		ANDROID_SHOULD_SHOW_NEW_UPSELL,
		ANDROID_TEMPLATE_CATEGORY_PAGE_SIZE,
		ANDROID_USER_TEMPLATE_PAGE_SIZE,
		ANDROID_USE_NON_RENEWING_OFFERING,
		ANDROID_SHOULD_USE_MAGIC_CODE,
		ANDROID_USE_CDN_FOR_IMAGES;

		/**
		 * The returned strings mix camelCase and snake_case and are used verbatim for lookups, so
		 * each one must match the key defined in the remote configuration exactly.
		 */
		fun getKey() : String {
			return when (this) {
				MODEL -> "model"
				SEND_TO_DATADOG -> "sendToDatadog"
				VERSION_DATA -> "versionData"
				PIXABAY_KEY -> "pixabayKey"
				MAX_CONCEPT_DOWNSIZE -> "maxConceptDownsize"
				CUSTOM_USPELL -> "custom_upsell"
				UPSELL_ONLY_YEARLY -> "upsell_only_yearly"
				SHOULD_SHOW_NEW_UPSELL -> "should_show_new_upsell"
				NUMBER_OF_WEEKLY_SUBSCRIBER  -> "number_of_weekly_subscriber"
				CACHE_FIREBASE_ASSETS -> "cache_firebase_assets"
				ANDROID_SHOULD_SHOW_NEW_UPSELL -> "android_should_show_new_upsell"
				ANDROID_TEMPLATE_CATEGORY_PAGE_SIZE -> "android_template_category_page_size"
				ANDROID_USER_TEMPLATE_PAGE_SIZE -> "android_user_template_page_size"
				ANDROID_USE_NON_RENEWING_OFFERING -> "android_use_non_renewing_offering"
				ANDROID_SHOULD_USE_MAGIC_CODE -> "android_should_use_magic_code"
				ANDROID_USE_CDN_FOR_IMAGES -> "android_use_cdn_for_images"
			}
		}
	}

	/**
	 * Booleans are stored partly as the strings "true"/"false" and partly as real Booleans;
	 * getBoolean parses both. VERSION_DATA has no entry, so it has no local default.
	 */
	private val defaults : HashMap<String, Any> = hashMapOf(
		RemoteConfigKey.MODEL.getKey() to "default",
		RemoteConfigKey.SEND_TO_DATADOG.getKey() to "true",
		RemoteConfigKey.MAX_CONCEPT_DOWNSIZE.getKey() to 10,
		RemoteConfigKey.PIXABAY_KEY.getKey() to "YOUR_PIXABAY_API_KEY",
		RemoteConfigKey.CUSTOM_USPELL.getKey() to "false",
		RemoteConfigKey.UPSELL_ONLY_YEARLY.getKey() to "false",
		RemoteConfigKey.SHOULD_SHOW_NEW_UPSELL.getKey() to "true",
		RemoteConfigKey.CACHE_FIREBASE_ASSETS.getKey() to false,
		RemoteConfigKey.NUMBER_OF_WEEKLY_SUBSCRIBER.getKey() to 1703,
		RemoteConfigKey.ANDROID_SHOULD_SHOW_NEW_UPSELL.getKey() to true,
		RemoteConfigKey.ANDROID_TEMPLATE_CATEGORY_PAGE_SIZE.getKey() to 10,
		RemoteConfigKey.ANDROID_USER_TEMPLATE_PAGE_SIZE.getKey() to 50,
		RemoteConfigKey.ANDROID_USE_NON_RENEWING_OFFERING.getKey() to false,
		RemoteConfigKey.ANDROID_SHOULD_USE_MAGIC_CODE.getKey() to false,
		RemoteConfigKey.ANDROID_USE_CDN_FOR_IMAGES.getKey() to true
	)

	fun getBoolean(key: RemoteConfigKey): Boolean {
		return Firebase.remoteConfig.getBoolean(key.getKey())
	}

	/**
	 * The value is read as a Long and then narrowed, so 1703 stays 1703, but a value beyond the
	 * Int range wraps around.
	 */
	fun getInt(key: RemoteConfigKey): Int {
		return Firebase.remoteConfig.getLong(key.getKey()).toInt()
	}

	fun initRemoteConfig(applicationContext: Context) {

		val remoteConfig = Firebase.remoteConfig
		remoteConfig.setDefaultsAsync(defaults)

		// The empty block keeps the library's default fetch interval and timeout.
		val configSetting = remoteConfigSettings {
		}
		remoteConfig.setConfigSettingsAsync(configSetting)

		// Mirror every remote config value as a user property in the analytics and support tools
		remoteConfig.all.forEach { (key, _) ->
			val firebaseValue = remoteConfig.getString(key)
			// Each key is sent as its own single-entry JSON object, such as {"model": "default"}.
			val datadogValue = JSONObject()
			datadogValue.put(key, firebaseValue)

			InstanceRegistry.getInstance().setUserProperties(datadogValue)
			// Spaces become underscores only for the Firebase Analytics property name; the other
			// two clients receive the key unchanged.
			Firebase.analytics.setUserProperty(key.replace(" ", "_"), firebaseValue)

			val userAttribute = UserAttributes.Builder()
				.withCustomAttribute(key, firebaseValue)
				.build()
			Intercom.client().updateUser(userAttribute)
		}

		// The same remoteConfig instance is passed to RemoteConfigUpdateListener, which receives
		// the fetch result.
		remoteConfig.fetchAndActivate()
			.addOnCompleteListener(RemoteConfigUpdateListener(remoteConfig))
	}

}
