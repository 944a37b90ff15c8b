// Stand-in for RevenueCat's Purchases (com.revenuecat:purchases 4.x; not served, needs RevenueCat's
// servers and Google Play). Offerings are built from the product list in
// <stubs.data.dir, default "stubs/data">/billing-products.json, each product a Play SkuDetails.
// The store account of this device takes no payment: no app user has the "pro" entitlement, and a
// purchase ends in PurchasesError StoreProblemError. Only a test may change that, by giving the
// store a payment method (Purchases.payment); nothing in the program sets one. Purchases are kept
// per configured instance. Callbacks run at once, on the calling thread.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.provider.Settings
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.UUID

class Purchases private constructor(private val context: Context, appUserID: String?) {

    var appUserID = appUserID ?: "\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")
        private set
    var allowSharingPlayStoreAccount = false
    val subscriberAttributes = mutableMapOf<String, String?>()
    private var cachedPurchaserInfo: PurchaserInfo? = null
    private val storePurchases = mutableListOf<StorePurchase>()

    fun identify(newAppUserID: String) {
        if (newAppUserID != appUserID) {
            appUserID = newAppUserID
            cachedPurchaserInfo = null
        }
    }

    fun collectDeviceIdentifiers() {
        subscriberAttributes["\$androidId"] =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun setAdjustID(adjustID: String?) {
        subscriberAttributes["\$adjustId"] = adjustID
    }

    fun invalidatePurchaserInfoCache() {
        cachedPurchaserInfo = null
    }

    internal fun purchaserInfo(fromStore: Boolean): PurchaserInfo {
        val cached = cachedPurchaserInfo
        if (cached != null && !fromStore) return cached
        val entitlements = catalog().getJSONObject("entitlements")
        val all = mutableMapOf<String, EntitlementInfo>()
        for (id in entitlements.keys()) {
            val skus = entitlements.getJSONArray(id).let { a -> List(a.length()) { a.getString(it) } }
            val owned = storePurchases.filter { it.sku in skus }
            if (owned.isEmpty()) continue
            val latest = owned.maxByOrNull { it.expiration }!!
            // willRenew is always true and billingIssueDetectedAt always null in this stub, while
            // RevenueCat fills both from the subscription's state on its servers.
            all[id] = EntitlementInfo(
                id, latest.expiration.after(Date()), true,
                if (latest.trial) PeriodType.TRIAL else PeriodType.NORMAL,
                owned.minOf { it.date }, latest.expiration, null
            )
        }
        return PurchaserInfo(EntitlementInfos(all)).also { cachedPurchaserInfo = it }
    }

    internal fun offerings() = catalogOfferings()

    internal fun purchase(pack: Package): Purchase? {
        if (payment?.invoke(pack.product) != true) return null
        val record = record(pack.product)
        val json = JSONObject()
            .put("orderId", "GPA.local-" + UUID.randomUUID())
            .put("packageName", context.packageName)
            .put("productId", record.sku)
            .put("purchaseTime", record.date.time)
            .put("purchaseState", 0)
            .put("purchaseToken", UUID.randomUUID().toString())
            .put("autoRenewing", true)
        // The purchase carries an empty signature, unlike a Google Play purchase, whose JSON the
        // store signs.
        return Purchase(json.toString(), "")
    }

    companion object {
        var debugLogsEnabled = false

        private var instance: Purchases? = null

        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException(
                "There is no singleton instance. Make sure you configure Purchases before trying to get the default instance."
            )

        /**
         * The apiKey argument is ignored here, whereas RevenueCat's configure uses it to
         * authenticate each request to its servers.
         */
        @JvmStatic
        fun configure(context: Context, apiKey: String, appUserID: String? = null): Purchases =
            Purchases(context.applicationContext, appUserID).also { instance = it }

        private class StorePurchase(val sku: String, val date: Date, val trial: Boolean, val expiration: Date)

        /** The store account's way to pay: none on this device, so every purchase fails. */
        var payment: ((SkuDetails) -> Boolean)? = null

        private fun catalogOfferings(): Offerings {
            val json = catalog()
            val products = json.getJSONArray("products").let { a -> List(a.length()) { a.getJSONObject(it) } }
                .associate { it.getString("productId") to SkuDetails(it.toString()) }
            val offerings = json.getJSONObject("offerings")
            val all = offerings.keys().asSequence().associateWith { id ->
                val packages = offerings.getJSONObject(id)
                Offering(id, packages.keys().asSequence().map { Package(it, products.getValue(packages.getString(it))) }.toList())
            }
            return Offerings(all[json.optString("currentOffering")], all)
        }

        private fun catalog(): JSONObject =
            JSONObject(File(System.getProperty("stubs.data.dir", "stubs/data"), "billing-products.json").readText())
    }

    private fun record(product: SkuDetails): StorePurchase {
        val now = Date()
        val trial = product.freeTrialPeriod.isNotEmpty() && storePurchases.none { it.sku == product.sku }
        val period = java.time.Period.parse(if (trial) product.freeTrialPeriod else product.subscriptionPeriod)
        val expiration = Calendar.getInstance().apply {
            time = now
            add(Calendar.YEAR, period.years)
            add(Calendar.MONTH, period.months)
            add(Calendar.DAY_OF_MONTH, period.days)
        }.time
        return StorePurchase(product.sku, now, trial, expiration).also { storePurchases.add(it) }
    }
}

private val ON_ERROR_STUB: (PurchasesError) -> Unit = {}

fun Purchases.getPurchaserInfoWith(
    onError: (PurchasesError) -> Unit = ON_ERROR_STUB,
    onSuccess: (PurchaserInfo) -> Unit
) {
    onSuccess(purchaserInfo(false))
}

fun Purchases.restorePurchasesWith(
    onError: (PurchasesError) -> Unit = ON_ERROR_STUB,
    onSuccess: (PurchaserInfo) -> Unit
) {
    // Restoring reads only this instance's records, where RevenueCat asks Google Play for the
    // account's purchases.
    onSuccess(purchaserInfo(true))
}

fun Purchases.getOfferingsWith(
    onError: (PurchasesError) -> Unit = ON_ERROR_STUB,
    onSuccess: (Offerings) -> Unit
) {
    val offerings = try {
        offerings()
    } catch (e: Exception) {
        return onError(PurchasesError(PurchasesErrorCode.UnknownError, e.message))
    }
    onSuccess(offerings)
}

/**
 * The activity is ignored and no purchase screen appears, unlike RevenueCat, which launches Google
 * Play's billing flow in it.
 */
fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (Purchase, PurchaserInfo) -> Unit
) {
    val purchase = purchase(packageToPurchase)
        ?: return onError(PurchasesError(PurchasesErrorCode.StoreProblemError, "This store takes no payment"), false)
    onSuccess(purchase, purchaserInfo(true))
}
