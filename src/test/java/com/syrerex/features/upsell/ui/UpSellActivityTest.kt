/*
 * Checks the upsell screen under the AccountScreens rule. It covers the prices of both plans and
 * their layout, a purchase the store refuses, the help sheet's sign-in, legal-link and logout
 * rows, and the close button. Each test opens a fresh activity through open. tapHelp shows the
 * help sheet, waits for its fragment view, taps a row and waits until the sheet is gone, so calls
 * to it can follow one another. Started activities are read back from the Robolectric shadow in
 * the order they were started.
 */
package com.syrerex.features.upsell.ui

import org.robolectric.annotation.Config
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.billing.SubscriptionManager
import com.google.firebase.auth.FirebaseAuth
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.AccountScreens
import com.syrerex.features.login.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// The parts under test set up their own container and data, without the program's start.
@Config(application = android.app.Application::class)
class UpSellActivityTest {

    /**
     * Supplies the await used below to poll until asynchronous UI changes have happened.
     */
    @get:Rule
    val screens = AccountScreens()

    private fun open() = Robolectric.buildActivity(UpSellActivity::class.java).setup().get()

    /**
     * Reads a descendant TextView's text as a String by id, for short assertions on nested cards.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the help sheet and taps one of its rows, which closes it; gives the row's label. */
    private fun UpSellActivity.tapHelp(id: Int): String {
        findViewById<View>(R.id.upsell_help).performClick()
        var row: TextView? = null
        // The fragment is looked up by tag until its view exists, and the row is captured in the
        // same pass, so the click targets a laid-out view.
        screens.await { supportFragmentManager.findFragmentByTag("HelpBottomSheetFragment")?.view?.also { row = it.findViewById(id) } != null }
        row!!.performClick()
        // Waits until the sheet is removed, so the next tapHelp or the caller's assertion never
        // sees it still attached.
        screens.await { supportFragmentManager.findFragmentByTag("HelpBottomSheetFragment") == null }
        // The label is read after the sheet has closed; the captured view still holds its text.
        return row!!.text.toString()
    }

    /**
     * Takes the next started activity's data URI, or null when none was started; each call
     * consumes one entry.
     */
    private fun UpSellActivity.opened() = shadowOf(this).nextStartedActivity?.dataString

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured with real font metrics
    fun bothPlansShowTheirPricesWithTheAnnualOneChosenAndARefusedPurchaseShowsItsMessage() {
        val upsell = open()
        val page = upsell.window.decorView
        assertEquals("1703 people went Pro this week", page.text(R.id.upsell_subscribers))
        val monthly = upsell.findViewById<View>(R.id.upsell_monthly_subscription)
        val annual = upsell.findViewById<View>(R.id.upsell_yearly_subscription)
        assertEquals("$9.99 / month", monthly.text(R.id.photoroom_subscription_title))
        assertEquals("$59.99 / year", annual.text(R.id.photoroom_subscription_title))
        assertEquals("$5.00 / month", annual.text(R.id.photoroom_subscription_subtitle))
        // 59.99 over 12 months is 5.00 a month; a year at 9.99 a month costs 119.88, so the saving
        // is about 49.96 percent, which the test expects to be shown as 49.
        assertEquals("Save 49%", annual.text(R.id.photoroom_subscription_discount))
        // The annual card holds its discount line whole, under the price lines.
        val discount = annual.findViewById<TextView>(R.id.photoroom_subscription_discount)
        // The drawing rect is moved into the annual card's coordinates so its bottom can be
        // compared with the card height.
        val label = Rect().also { discount.getDrawingRect(it); (annual as ViewGroup).offsetDescendantRectToMyCoords(discount, it) }
        // lineHeight is the least height of one full line, and the label's bottom must not pass
        // the card's own bottom edge.
        assertTrue(discount.height >= discount.lineHeight && label.bottom <= annual.height)
        assertTrue(annual.isSelected)
        assertFalse(monthly.isSelected)

        upsell.findViewById<View>(R.id.upsell_subscribe).performClick()
        // The failure message arrives asynchronously, so the test polls until the catch phrase
        // changes to it.
        screens.await { page.text(R.id.upsell_catch_phrase) == "There was a problem with the Play Store." }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.upsell_catch_phrase).visibility)
        // The refused purchase leaves the account without Pro and the screen still open.
        assertFalse(SubscriptionManager.isProActive)
        assertFalse(upsell.isFinishing)
    }

    @Test
    fun theHelpSheetRestoresThroughSignInOrLogsOutAndShowsTheTermsAndCloseLeaves() {
        val upsell = open()
        // While signed out, the first help row reads as restore purchase and starts the login
        // screen for a result.
        assertEquals(upsell.getString(R.string.upsell_restore_purchase), upsell.tapHelp(R.id.help_sign_in))
        val login = shadowOf(upsell).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component?.className)
        assertEquals(100, login.requestCode)

        upsell.tapHelp(R.id.help_terms_of_use)
        assertEquals("https://vendor.example/legal/terms-and-conditions", upsell.opened())
        upsell.tapHelp(R.id.help_privacy_policy)
        assertEquals("https://vendor.example/legal/privacy", upsell.opened())

        // Once a user is signed in, the same row reads as logout, and tapping it clears the
        // current user.
        FirebaseAuth.getInstance().signInWithCustomToken("local-token:dee:dee@example.com")
        assertEquals(upsell.getString(R.string.upsell_logout), upsell.tapHelp(R.id.help_sign_in))
        assertNull(FirebaseAuth.getInstance().currentUser)

        upsell.findViewById<View>(R.id.upsell_close).performClick()
        // Close finishes the activity instead of starting another one.
        assertTrue(upsell.isFinishing)
    }
}
