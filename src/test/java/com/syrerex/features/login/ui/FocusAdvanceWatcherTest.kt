/*
 * Checks FocusAdvanceWatcher on three code fields in a plain activity, where each field gets a
 * watcher holding the whole list and its own index. Setting empty text keeps the focus where it
 * is. A character in the first field moves focus to the second, while a character in the last
 * field leaves focus there.
 */
package com.syrerex.features.login.ui

import android.app.Activity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import com.syrerex.editorphotoscamera.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusAdvanceWatcherTest {

    @Test
    fun typingInACodeFieldMovesFocusToTheNextAndTheLastKeepsIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val fields = ArrayList((0 until 3).map { AppCompatEditText(activity) })
        activity.setContentView(LinearLayout(activity).apply { fields.forEach { addView(it) } })
        fields.forEachIndexed { i, field -> field.addTextChangedListener(FocusAdvanceWatcher(field, fields, i)) }

        fields[0].requestFocus()
        fields[0].setText("")
        assertTrue(fields[0].isFocused)
        fields[0].setText("A")
        assertTrue(fields[1].isFocused)
        fields[2].requestFocus()
        fields[2].setText("B")
        assertTrue(fields[2].isFocused)
    }
}
