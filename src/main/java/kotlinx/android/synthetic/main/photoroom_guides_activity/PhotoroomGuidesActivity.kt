/*
 * Getters for the guides screen: a list, a progress bar and an error title and message. Each calls
 * findViewById on the receiving Activity and yields null when its content view lacks the id.
 */
package kotlinx.android.synthetic.main.photoroom_guides_activity

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syrerex.editorphotoscamera.R

// The views of photoroom_guides_activity, looked up on each access.

val Activity.photoroom_guides_recycler_view get() = findViewById<RecyclerView>(R.id.photoroom_guides_recycler_view)
val Activity.photoroom_guides_progress_bar get() = findViewById<ProgressBar>(R.id.photoroom_guides_progress_bar)
/**
 * Title and message are separate views, so showing or hiding an error touches each one.
 */
val Activity.photoroom_guides_error_title get() = findViewById<TextView>(R.id.photoroom_guides_error_title)
val Activity.photoroom_guides_error_message get() = findViewById<TextView>(R.id.photoroom_guides_error_message)
