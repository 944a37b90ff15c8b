/*
 * Drives the template resize sheet inside a bare activity, checking which size row is highlighted
 * and which callbacks fire. The sheet is filled from a 1512x1512 canvas in FIT mode, and every
 * callback records into one events list. The test taps a size row, flips the aspect switch and
 * presses done twice, once before and once after an annual purchase. The account is reset to
 * unpaid when the test class is created and after each test. So the first press of done raises the
 * upsell callback, and the size is reported only after the purchase has gone through.
 */
package com.syrerex.features.template_edit.ui.view

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.billing.SubscriptionManager
import app.imageutil.fadeIn
import com.google.android.material.switchmaterial.SwitchMaterial
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Purchases
import com.syrerex.editorphotoscamera.R
import com.syrerex.models.BlankTemplate
import com.syrerex.models.FitMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The resize sheet as the editor opens it on a square canvas, once its previews are shown. */
@RunWith(RobolectricTestRunner::class)
class EditTemplateSizeBottomSheetTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val sheet = EditTemplateSizeBottomSheet(activity, Robolectric.buildAttributeSet().build())
    /**
     * Looked up once, after the sheet is built; rows are always read from it through row, which
     * scrolls to them first.
     */
    private val list = sheet.findViewById<RecyclerView>(R.id.edit_template_size_recycler_view)
    /**
     * Collects every callback in call order, so the final assertion checks both which callbacks
     * fired and their sequence.
     */
    private val events = mutableListOf<Any>()

    /** A new store account, unpaid, whatever was bought before. */
    private fun unpaidAccount() {
        // Cleared before the store is configured again, so a payment lambda set by an earlier test
        // does not carry over.
        Purchases.payment = null
        Purchases.configure(activity, "test", null)
        SubscriptionManager.initialize(activity, "guest")
    }

    init {
        unpaidAccount()
        activity.setContentView(sheet)
        // The listeners are set before setCurrentSize, so the aspect value it reports, FIT, is the
        // first recorded event.
        sheet.onSizeChanged = { w, h -> events.add("size ${w}x$h") }
        sheet.onAspectChanged = { events.add(it) }
        sheet.onSizeSelected = { w, h, mode -> events.add("done ${w}x$h $mode") }
        sheet.onFallback = { events.add("upsell") }
        sheet.setCurrentSize(1512, 1512, FitMode.FIT)
        list.fadeIn()
    }

    @After
    fun leaveUnpaid() = unpaidAccount()

    /**
     * Scrolls the row into range and drains the main looper so the RecyclerView binds it; the !!
     * fails the test if that position still has no holder.
     */
    private fun row(position: Int): View {
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * A row counts as chosen when its selection overlay view is visible.
     */
    private fun highlighted(position: Int) = row(position).findViewById<View>(R.id.template_size_item_view_selected).visibility == View.VISIBLE

    @Test
    fun aTappedSizeTakesTheHighlightAndDoneGivesItToProUsersOnly() {
        val sizes = BlankTemplate.getAll()
        assertEquals(sizes.size, list.adapter!!.itemCount)
        assertEquals(activity.getString(sizes[4].name), row(4).findViewById<TextView>(R.id.template_size_item_title).text)
        // Row 3 holds the size matching the 1512x1512 canvas the sheet was opened with, so it
        // starts highlighted and row 4 does not.
        assertEquals(listOf(true, false), listOf(highlighted(3), highlighted(4))) // the square

        row(4).findViewById<View>(R.id.template_size_item_view).performClick() // 1080x1920
        assertEquals(listOf(false, true), listOf(highlighted(3), highlighted(4)))
        assertEquals("1080x1920", sheet.findViewById<TextView>(R.id.edit_template_size_current).text.toString())
        // Unchecking the switch fires the aspect callback with FILL, the third expected event.
        sheet.findViewById<SwitchMaterial>(R.id.edit_template_size_aspect_switch).isChecked = false
        // With the account unpaid, this press only gives the upsell event and reports no size.
        sheet.findViewById<View>(R.id.edit_template_size_done).performClick()

        var offerings: Offerings? = null
        // The offerings are fetched first so that the annual package exists to buy; both callbacks
        // fail the test on error.
        SubscriptionManager.fetchOfferings({ throw AssertionError(it) }) { offerings = it }
        // From here the store accepts payment, so purchasePackage completes, and
        // refreshPurchaserInfo updates the account before done is pressed again.
        Purchases.payment = { true }
        SubscriptionManager.purchasePackage(activity, offerings!!.current!!.annual!!, { e, _ -> throw AssertionError(e.message) }, { _, _ -> })
        SubscriptionManager.refreshPurchaserInfo(null)
        sheet.findViewById<View>(R.id.edit_template_size_done).performClick()
        assertEquals(listOf(FitMode.FIT, "size 1080x1920", FitMode.FILL, "upsell", "done 1080x1920 FILL"), events)
    }
}
