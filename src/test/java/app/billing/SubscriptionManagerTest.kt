/*
 * Robolectric tests that drive AnalyticsTracker and SubscriptionManager through a plain Activity
 * and the upsell screen, then read back what the analytics and store SDKs recorded. State is
 * process-wide, so the @After method resets sign-in, the store account and the manager's user.
 * Purchases.payment decides whether a purchase goes through, and each test that buys sets it
 * itself.
 */
package app.billing

import analytics.session.InstanceRegistry
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.analytics.AnalyticsTracker
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.login.ui.LoginActivity
import com.syrerex.features.upsell.ui.OnPurchaseErrorAction
import com.syrerex.features.upsell.ui.OnPurchaseSuccessAction
import com.syrerex.features.upsell.ui.UpSellActivity
import com.syrerex.features.upsell.ui.UpSellViewModel
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.purchasePackageWith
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
import org.robolectric.Shadows.shadowOf

/** AnalyticsTracker and SubscriptionManager as the screens call them, over the SDK stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionManagerTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own launched Activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** No one signed in, and a new store account that takes no payment. */
    @After
    fun signedOutAndUnpaid() {
        // The program's start syncs on another thread: its event is let in before the looper is
        // reset, since a post lost there leaves LiveData posting no more.
        val quiet = System.currentTimeMillis() + 500
        // A single idle runs only the tasks queued so far, so it is repeated every 10 ms, about 50
        // times in the half second, to catch posts that arrive later.
        while (System.currentTimeMillis() < quiet) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // The next test starts signed out, with payment unset, a new store account and the user
        // guest.
        FirebaseAuth.getInstance().signOut()
        Purchases.payment = null
        Purchases.configure(activity, "test", null)
        SubscriptionManager.initialize(activity, "guest")
    }

    @Test
    fun anEventReachesEveryAnalyticsToolAndFacebookOnlyForItsListedEvents() {
        // init runs before any event is logged, and both the instance and the companion logEvent
        // are exercised.
        AnalyticsTracker.init(activity)
        AnalyticsTracker.instance.logEvent("Upsell:Grant", mapOf("Plan" to "annual"))
        AnalyticsTracker.logEvent("Refund:Start", null)

        // last takes the newest matching event, so an earlier event with the same key does not
        // decide the check.
        val sent = InstanceRegistry.getInstance().events.last { it.key == "Upsell:Grant" }.value
        assertEquals("annual", sent.getString("Plan"))
        assertTrue(Intercom.client().events.any { it.key == "Upsell:Grant" && it.value["Plan"] == "annual" })
        assertEquals("annual", Firebase.analytics.events.last { it.first == "Upsell:Grant" }.second?.getString("Plan"))
        assertTrue(AppEventsLogger.loggedEvents.any { it.key == "Upsell:Grant" })
        assertTrue(InstanceRegistry.getInstance().events.any { it.key == "Refund:Start" })
        // Refund:Start reaches the registry but not the Facebook log.
        assertFalse(AppEventsLogger.loggedEvents.any { it.key == "Refund:Start" })
    }

    @Test
    fun anUnpaidStoreGrantsNothingAndAPaidAnnualPlanStartsATrialWithinTheWeek() {
        // A new store account: purchases made by other tests in this process stay with theirs.
        Purchases.configure(activity, "test", null)
        SubscriptionManager.initialize(activity, "ann")
        var offerings: Offerings? = null
        // The error callback throws, so a failed fetch fails the test. offerings is read on the
        // next line, so the success callback must already have run.
        SubscriptionManager.fetchOfferings({ throw AssertionError(it) }) { offerings = it }
        val annual = offerings!!.current!!.annual!!
        // The upsell screen's own purchase callbacks.
        val viewModel = UpSellViewModel()
        // payment is still unset here, so this purchase must fail: an error message is posted and
        // no pro state changes.
        SubscriptionManager.purchasePackage(activity, annual, OnPurchaseErrorAction(viewModel), OnPurchaseSuccessAction(viewModel))
        assertNotNull(viewModel.getPurchaseMessage().value)
        assertFalse(SubscriptionManager.isProActive)
        assertFalse(SubscriptionManager.isPurchasedWithinWeek)

        Purchases.payment = { true }
        SubscriptionManager.purchasePackage(activity, annual, OnPurchaseErrorAction(viewModel), OnPurchaseSuccessAction(viewModel))
        // With payment accepted, the success action posts a dismiss request and pro, trial and the
        // within-week flag all turn on.
        assertNotNull(viewModel.getDismissRequest().value)
        assertTrue(SubscriptionManager.isProActive)
        assertTrue(SubscriptionManager.isTrialPeriod)
        assertTrue(SubscriptionManager.isPurchasedWithinWeek)
        // The pro user property is read only after this refresh.
        SubscriptionManager.refreshPurchaserInfo(null)
        assertEquals("true", InstanceRegistry.getInstance().userProperties.getString("pro"))
        assertEquals("true", Intercom.client().userAttributes["pro"])
    }

    @Test
    fun aPurchaseRestoredAfterSigningInFromTheHelpSheetUnlocksProForThatAccount() {
        // The program's start: an anonymous user whose store account shows no purchase.
        shadowOf(Looper.getMainLooper()).idle()
        val upsell = Robolectric.buildActivity(UpSellActivity::class.java).setup().get()
        assertFalse(SubscriptionManager.isProActive)
        // The account's annual plan, bought with this store account elsewhere.
        Purchases.payment = { true }
        // The purchase goes straight through Purchases.sharedInstance, not SubscriptionManager, so
        // pro can only come from the sign-in path.
        SubscriptionManager.fetchOfferings({ throw AssertionError(it) }) { offerings ->
            Purchases.sharedInstance.purchasePackageWith(upsell, offerings.current!!.annual!!, { e, _ -> throw AssertionError(e.message) }, { _, _ -> })
        }

        // "Restore purchase" opens the sign-in, where the account signs in (as its magic code does).
        upsell.findViewById<View>(R.id.upsell_help).performClick()
        // Idling lets the help sheet's fragment transaction run before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = upsell.supportFragmentManager.findFragmentByTag("HelpBottomSheetFragment")!!
        sheet.requireView().findViewById<View>(R.id.help_sign_in).performClick()
        // The login screen is only recorded, not run. The test signs in itself and hands back
        // RESULT_OK.
        val login = shadowOf(upsell).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component?.className)
        FirebaseAuth.getInstance().signInWithCustomToken("local-token:ann:ann@example.com")
        // Lets auth state callbacks run before the result arrives.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(upsell).receiveResult(login.intent, Activity.RESULT_OK, null)

        // After sign-in the store user is ann, and the purchase bought earlier now unlocks pro and
        // the screen's text.
        assertEquals("ann", Purchases.sharedInstance.appUserID)
        assertTrue(SubscriptionManager.isProActive)
        assertTrue(upsell.findViewById<TextView>(R.id.upsell_catch_phrase).text.startsWith("Pro member since"))
    }
}
