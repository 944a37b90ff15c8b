/*
 * Checks the alert screen as it is started from another activity. show records an intent, which
 * the test takes from the caller's shadow to launch AlertActivity. A tap on the container closes a
 * normal alert with RESULT_OK, well before its own timer. An alert flagged as loading stays open
 * after the same tap.
 */
package com.syrerex.shared.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.syrerex.editorphotoscamera.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertActivityTest {

    @Test
    fun showsTheMessageAndClosesWithOkOnTap() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        AlertActivity.show(caller, title = "👋", message = "Template saved")
        // show only records the start; Robolectric does not run the new activity, so the test
        // builds it from the recorded intent.
        val alert = Robolectric.buildActivity(AlertActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()

        assertEquals("Template saved", alert.findViewById<TextView>(R.id.alert_message).text.toString())
        assertEquals("👋", alert.findViewById<TextView>(R.id.alert_title_icon).text.toString())

        alert.findViewById<View>(R.id.alert_container).performClick()
        // Well before the 3 s auto-dismiss, so only the tap can have closed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(alert.isFinishing)
        // A close by tap reports RESULT_OK back to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(alert).resultCode)
    }

    @Test
    fun loadingAlertIgnoresTaps() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        AlertActivity.show(caller, message = "Uploading")
        // The loading flag is added to the recorded intent by hand before the alert is launched
        // with it.
        val intent = shadowOf(caller).nextStartedActivity.putExtra("INTENT_IS_LOADING", true)
        val alert = Robolectric.buildActivity(AlertActivity::class.java, intent).setup().get()

        alert.findViewById<View>(R.id.alert_container).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One second later the loading alert has still not finished, so the tap did nothing.
        assertFalse(alert.isFinishing)
    }
}
