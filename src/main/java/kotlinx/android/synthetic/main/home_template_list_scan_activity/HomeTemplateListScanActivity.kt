/*
 * Getters for the home scan screen's three views. Each is a findViewById call on the receiving
 * Activity, which finds nothing until its content view holds the id.
 */
package kotlinx.android.synthetic.main.home_template_list_scan_activity

import android.app.Activity
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.image_scan.view.ScanAnimationView

// The views of home_template_list_scan_activity, looked up on each access.

val Activity.home_scan_container get() = findViewById<ConstraintLayout>(R.id.home_scan_container)
val Activity.home_scan_background get() = findViewById<ImageView>(R.id.home_scan_background)
/**
 * The lookup does not check the type argument, so a view of another class fails only when used as
 * ScanAnimationView.
 */
val Activity.home_scan_bar_animation_view get() = findViewById<ScanAnimationView>(R.id.home_scan_bar_animation_view)
