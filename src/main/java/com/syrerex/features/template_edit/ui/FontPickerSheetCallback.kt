/*
 * Keeps the editor's motion layout in step with the font picker sheet. Expanding the sheet locks
 * dragging and plays the transition to the font picker. Hiding it unlocks dragging and plays the
 * transition back to the template editor.
 */
package com.syrerex.features.template_edit.ui

import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.syrerex.editorphotoscamera.R

class FontPickerSheetCallback(
    private val activity: EditTemplateActivity
) : BottomSheetBehavior.BottomSheetCallback() {

    /**
     * Slide progress is ignored; only settled states drive the layout.
     */
    override fun onSlide(
        bottomSheet: View,
        slideOffset: Float
    ) = Unit

    override fun onStateChanged(
        bottomSheet: View,
        newState: Int
    ) {
        // Collapsed, half-expanded, dragging and settling states fall through with no change.
        when (newState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                // With dragging off, the user cannot swipe the expanded sheet away, so it has to
                // be hidden from code.
                activity.bottomSheet.isDraggable = false
                // The transition is set before transitionToEnd so that the chosen transition is
                // the one that plays.
                activity.findViewById<MotionLayout>(R.id.edit_template_motion_layout).setTransition(R.id.transition_to_font_picker)
                activity.findViewById<MotionLayout>(R.id.edit_template_motion_layout).transitionToEnd()
            }
            BottomSheetBehavior.STATE_HIDDEN -> {
                // Dragging is restored so that the next sheet shown responds to gestures again.
                activity.bottomSheet.isDraggable = true
                activity.findViewById<MotionLayout>(R.id.edit_template_motion_layout).setTransition(R.id.transition_to_edit_template)
                activity.findViewById<MotionLayout>(R.id.edit_template_motion_layout).transitionToEnd()
            }
        }
    }

}
