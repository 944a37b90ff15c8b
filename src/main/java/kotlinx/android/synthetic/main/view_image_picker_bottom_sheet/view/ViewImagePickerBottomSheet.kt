/*
 * Getters for the image picker bottom sheet's views. Each calls findViewById on the receiving
 * View, which searches that view and its descendants, so the receiver must be the inflated sheet
 * or one of its ancestors.
 */
package kotlinx.android.synthetic.main.view_image_picker_bottom_sheet.view

import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.tabs.TabLayout
import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.PhotoRoomViewPager

// The views of view_image_picker_bottom_sheet, looked up under the receiver on each access.

val View.image_picker_container get() = findViewById<ConstraintLayout>(R.id.image_picker_container)
/**
 * Typed as plain View, so only View members are reachable without a cast.
 */
val View.image_picker_background get() = findViewById<View>(R.id.image_picker_background)
val View.image_picker_tabs_wrapper get() = findViewById<FrameLayout>(R.id.image_picker_tabs_wrapper)
val View.image_picker_tabs get() = findViewById<TabLayout>(R.id.image_picker_tabs)
/**
 * The type argument is not checked by the lookup, so a view of another class fails only where it
 * is used.
 */
val View.image_picker_view_pager get() = findViewById<PhotoRoomViewPager>(R.id.image_picker_view_pager)
