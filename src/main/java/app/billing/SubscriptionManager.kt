/*
 * Tracks the user's RevenueCat subscription state and answers "pro" entitlement questions from a
 * cached PurchaserInfo. initialize must run first. It configures the shared Purchases client once
 * (or re-identifies on later calls), then loads and restores purchaser info. Until then,
 * fetchOfferings and purchasePackage report an error without calling the library. Each successful
 * load in initialize or refreshPurchaserInfo replaces purchaserInfo and pushes the pro flag, as
 * the string "true" or "false", to InstanceRegistry, Firebase Analytics and Intercom. The
 * entitlement getters only read that cache, so they give false or null until a load succeeds.
 */
package app.billing

import android.app.Activity
import android.content.Context

import analytics.session.InstanceRegistry

import com.android.billingclient.api.Purchase
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PeriodType
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.getPurchaserInfoWith
import com.revenuecat.purchases.purchasePackageWith
import com.revenuecat.purchases.restorePurchasesWith

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes

import java.util.Calendar

import org.json.JSONObject

// Manages subscriptions using RevenueCat
object SubscriptionManager {

    // Read and replaced by the purchase callbacks through SubscriptionManager.instance.
    var purchaserInfo: PurchaserInfo? = null
    /**
     * Set only by initialize; fetchOfferings and purchasePackage check it before touching
     * Purchases.sharedInstance.
     */
    private var configured = false

    /**
     * Returns the object itself, so SubscriptionManager.instance and SubscriptionManager share the
     * same state.
     */
    val instance: SubscriptionManager
        get() = this

    val isConfigured: Boolean
        get() = configured

    /**
     * No info, no "pro" entitlement, or an inactive one all yield false.
     */
    val isProActive: Boolean
        get() = purchaserInfo?.entitlements?.get("pro")?.isActive == true

    /**
     * Does not check isActive, so an expired trial entitlement can still report true.
     */
    val isTrialPeriod: Boolean
        get() = purchaserInfo?.entitlements?.get("pro")?.periodType == PeriodType.TRIAL

    // True if the active "pro" entitlement was first purchased within the last 7 days
    val isPurchasedWithinWeek: Boolean
    get() {
        if(!isProActive) return false // must be subscribed

        val ent = purchaserInfo?.entitlements?.get("pro") ?: return false
        val purchaseDate = ent.originalPurchaseDate ?: return false

        // If it is now the 10th at noon, cal becomes the 3rd at noon; the comparison is strict, so
        // a purchase exactly at that instant returns false.
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -7) }
        return purchaseDate > cal.time
    }
    val proEntitlement: EntitlementInfo?
        get() = purchaserInfo?.entitlements?.get("pro")

    fun fetchOfferings(onError: (String) -> Unit, onSuccess: (Offerings) -> Unit) {
        if (!configured) {
            // Fails synchronously with the library's generic UnknownError description, without any
            // network call.
            onError(PurchasesErrorCode.UnknownError.description)
            return
        }
        Purchases.sharedInstance.getOfferingsWith({ error -> onError(error.message) }, { offerings -> onSuccess(offerings) })
    }

    fun purchasePackage(
        activity: Activity,
        pack: Package,
        onError: (PurchasesError, Boolean) -> Unit,
        onSuccess: (Purchase, PurchaserInfo) -> Unit
    ) {
        if (!configured) {
            // userCancelled is false so callers treat this as a failure rather than a user
            // cancellation.
            onError(PurchasesError(PurchasesErrorCode.UnknownError), false)
            return
        }
        Purchases.sharedInstance.purchasePackageWith(activity, pack, { error, userCancelled -> onError(error, userCancelled) }, { product, info -> onSuccess(product, info) })
    }

    fun refreshPurchaserInfo(onResult: ((Boolean) -> Unit)?) {
        // Clearing the cache first makes the next fetch bypass the previously cached purchaser
        // info.
        Purchases.sharedInstance.invalidatePurchaserInfoCache()
        Purchases.sharedInstance.getPurchaserInfoWith({
            // On error, purchaserInfo keeps its old value and only the callback learns of the
            // failure.
            onResult?.invoke(false)
        }, { info ->
            purchaserInfo = info
            // Evaluated after the assignment so isProActive reflects the newly fetched info.
            val pro = (isProActive).toString()
            val jsonData = JSONObject()
            jsonData.put("pro", pro)
            InstanceRegistry.getInstance().setUserProperties(jsonData)
            val fa =
                Firebase.analytics; fa.setUserProperty("pro".replace(" ", "_"), pro); val oAttributes = UserAttributes.Builder().withCustomAttribute("pro", pro).build(); Intercom.client().updateUser(oAttributes)
            onResult?.invoke(true)
        })
    }

    fun initialize(context: Context, userId: String) {

        // Later calls switch the configured client to the new user id instead of configuring
        // again.
        if (configured) {
            Purchases.sharedInstance.identify(userId)
        } else {
            Purchases.configure(context, "REVENUECAT_API_KEY", userId);
            configured = true;
        }
        // Applied after either branch, on every call.
        Purchases.debugLogsEnabled = false
        Purchases.sharedInstance.collectDeviceIdentifiers()
        Purchases.sharedInstance.allowSharingPlayStoreAccount = true

        // Load latest
        Purchases.sharedInstance.getPurchaserInfoWith(onSuccess = { info ->
            purchaserInfo = info
            val pro = (isProActive).toString()
            val jsonData = JSONObject()
            jsonData.put("pro", pro)
            InstanceRegistry.getInstance().setUserProperties(jsonData)
            val fa =
                Firebase.analytics; fa.setUserProperty("pro".replace(" ", "_"), pro); val oAttributes = UserAttributes.Builder().withCustomAttribute("pro", pro).build(); Intercom.client().updateUser(oAttributes)
        })

        // Runs concurrently with the fetch above, with no ordering enforced here; whichever
        // callback completes last leaves its info in purchaserInfo.
        Purchases.sharedInstance.restorePurchasesWith(onSuccess = { info ->
            purchaserInfo = info
            val pro = (isProActive).toString()
            val jsonData = JSONObject()
            jsonData.put("pro", pro)
            InstanceRegistry.getInstance().setUserProperties(jsonData)
            val fa =
                Firebase.analytics; fa.setUserProperty("pro".replace(" ", "_"), pro); val oAttributes = UserAttributes.Builder().withCustomAttribute("pro", pro).build(); Intercom.client().updateUser(oAttributes)
        })
    }
}
