/*
 * Tests the custom size screen under Robolectric. The create button is enabled only while both
 * typed sides lie between 500 and 2000, bounds included. Done on the height field runs the same
 * check. Create finishes with the size as int extras and pre-fills the next opening, and cancel
 * finishes with RESULT_CANCELED. Each test builds the activity with open, sets both fields with
 * type, and runs posted work with idle before reading isFinishing or the result.
 */
package com.syrerex.features.home.ui

import android.app.Activity
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.syrerex.editorphotoscamera.R
import com.syrerex.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TemplateCustomSizeActivityTest {

    private fun open(): TemplateCustomSizeActivity {
        // The activity is built only after User.init, and a second call within a test keeps the
        // size the first activity stored.
        User.init(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(TemplateCustomSizeActivity::class.java).setup().get()
    }

    private fun TemplateCustomSizeActivity.type(width: String, height: String) {
        findViewById<TextInputEditText>(R.id.template_custom_size_width_edit_text).setText(width)
        findViewById<TextInputEditText>(R.id.template_custom_size_height_edit_text).setText(height)
    }

    /**
     * Runs the main looper's tasks, including those posted up to two seconds ahead, so a delayed
     * finish happens before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @Test
    fun sizesOutside500To2000AreRefusedAndDoneOnHeightChecksThemToo() {
        val activity = open()
        val create = activity.findViewById<TextView>(R.id.template_custom_size_create)
        // 499 is one below the lower bound, so one bad side is enough to keep create disabled even
        // with 800 in range.
        activity.type("499", "800")
        assertFalse(create.isEnabled)
        // 2000 on its own would pass, but 2001 is one past the upper bound.
        activity.type("2000", "2001")
        assertFalse(create.isEnabled)
        // With 2001 still in the height field, done must leave the activity open.
        activity.findViewById<TextInputEditText>(R.id.template_custom_size_height_edit_text).onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertFalse(activity.isFinishing)
        // Both bounds exactly, 500 and 2000, are accepted.
        activity.type("500", "2000")
        assertTrue(create.isEnabled)
    }

    @Test
    fun createReturnsTheSizeAndKeepsItForNextTime() {
        val activity = open()
        activity.type("1200", "800")
        activity.findViewById<TextView>(R.id.template_custom_size_create).performClick()
        idle()
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(1200, result.getIntExtra("INTENT_CUSTOM_SIZE_WIDTH", 0))
        assertEquals(800, result.getIntExtra("INTENT_CUSTOM_SIZE_HEIGHT", 0))
        // A fresh activity shows the width kept by the create above.
        val again = open()
        assertEquals("1200", again.findViewById<TextInputEditText>(R.id.template_custom_size_width_edit_text).text.toString())
    }

    @Test
    fun cancelClosesWithoutAResult() {
        val activity = open()
        activity.type("1200", "800")
        activity.findViewById<TextView>(R.id.template_custom_size_cancel).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
