package app.billing

import analytics.session.InstanceRegistry
import android.app.Activity
import app.analytics.AnalyticsTracker
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.syrerex.features.upsell.ui.OnPurchaseErrorAction
import com.syrerex.features.upsell.ui.OnPurchaseSuccessAction
import com.syrerex.features.upsell.ui.UpSellViewModel
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Purchases
import io.intercom.android.sdk.Intercom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** AnalyticsTracker and SubscriptionManager as the screens call them, over the SDK stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionManagerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun noPaymentMethod() {
        Purchases.payment = null
    }

    @Test
    fun anEventReachesEveryAnalyticsToolAndFacebookOnlyForItsListedEvents() {
        AnalyticsTracker.init(activity)
        AnalyticsTracker.instance.logEvent("Upsell:Grant", mapOf("Plan" to "annual"))
        AnalyticsTracker.logEvent("Refund:Start", null)

        val sent = InstanceRegistry.getInstance().events.last { it.key == "Upsell:Grant" }.value
        assertEquals("annual", sent.getString("Plan"))
        assertTrue(Intercom.client().events.any { it.key == "Upsell:Grant" && it.value["Plan"] == "annual" })
        assertEquals("annual", Firebase.analytics.events.last { it.first == "Upsell:Grant" }.second?.getString("Plan"))
        assertTrue(AppEventsLogger.loggedEvents.any { it.key == "Upsell:Grant" })
        assertTrue(InstanceRegistry.getInstance().events.any { it.key == "Refund:Start" })
        assertFalse(AppEventsLogger.loggedEvents.any { it.key == "Refund:Start" })
    }

    @Test
    fun anUnpaidStoreGrantsNothingAndAPaidAnnualPlanStartsATrialWithinTheWeek() {
        // A new store account: purchases made by other tests in this process stay with theirs.
        Purchases.configure(activity, "test", null)
        SubscriptionManager.initialize(activity, "ann")
        var offerings: Offerings? = null
        SubscriptionManager.fetchOfferings({ throw AssertionError(it) }) { offerings = it }
        val annual = offerings!!.current!!.annual!!
        // The upsell screen's own purchase callbacks.
        val viewModel = UpSellViewModel()
        SubscriptionManager.purchasePackage(activity, annual, OnPurchaseErrorAction(viewModel), OnPurchaseSuccessAction(viewModel))
        assertNotNull(viewModel.getPurchaseMessage().value)
        assertFalse(SubscriptionManager.isProActive)
        assertFalse(SubscriptionManager.isPurchasedWithinWeek)

        Purchases.payment = { true }
        SubscriptionManager.purchasePackage(activity, annual, OnPurchaseErrorAction(viewModel), OnPurchaseSuccessAction(viewModel))
        assertNotNull(viewModel.getDismissRequest().value)
        assertTrue(SubscriptionManager.isProActive)
        assertTrue(SubscriptionManager.isTrialPeriod)
        assertTrue(SubscriptionManager.isPurchasedWithinWeek)
        SubscriptionManager.refreshPurchaserInfo(null)
        assertEquals("true", InstanceRegistry.getInstance().userProperties.getString("pro"))
        assertEquals("true", Intercom.client().userAttributes["pro"])
    }
}
