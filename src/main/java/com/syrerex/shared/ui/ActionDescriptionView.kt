/*
 * Shows a short floating label above a given view in a ConstraintLayout, and replaces the previous
 * label found under the remembered id. showActionDescription fades out and removes that earlier
 * label, then inflates a new one and pins it above the target with a ConstraintSet. It fades the
 * new label in and then hands it to ActionDescriptionLaunchLambda. Each label owns a Job that is
 * canceled when it leaves the window.
 */
package com.syrerex.shared.ui

import android.content.Context
import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.imageutil.dpToPx
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import com.syrerex.editorphotoscamera.R
import kotlinx.coroutines.Job

class ActionDescriptionView(context: Context) : FrameLayout(context) {

    companion object {

        /**
         * Shared by every layout. View.NO_ID means none is shown, and findViewById returns null
         * for that id.
         */
        var activeViewId: Int = View.NO_ID

        fun showActionDescription(view: View, constraintLayout: ConstraintLayout, title: String) {
            // as? gives null both when no view has that id in this layout and when the id belongs
            // to another view type, so only an earlier description is faded out.
            val viewToDelete = constraintLayout.findViewById<View>(activeViewId) as? ActionDescriptionView

            if (viewToDelete != null) {
                viewToDelete.fadeOut {
                    (viewToDelete.parent as? ViewGroup)?.removeView(viewToDelete)
                }
            }

            val description = ActionDescriptionView(view.context).apply {
                // A generated id is needed because ConstraintSet addresses views by id, and
                // activeViewId finds this label on the next call.
                id = View.generateViewId()
                findViewById<AppCompatTextView>(R.id.action_description_title).text = title
            }

            activeViewId = description.id

            constraintLayout.addView(description)
            // Lets the label draw past the layout's bounds and padding.
            constraintLayout.clipChildren = false
            constraintLayout.clipToPadding = false

            // Place the description above the given view
            val constraintSet = ConstraintSet()
            // clone copies the layout's current constraints first, so applyTo keeps every other
            // view in place; tying both start and end to the target centers the label over it.
            constraintSet.clone(constraintLayout)
            constraintSet.connect(description.id, ConstraintSet.BOTTOM, view.id, ConstraintSet.TOP)
            constraintSet.connect(description.id, ConstraintSet.START, view.id, ConstraintSet.START)
            constraintSet.connect(description.id, ConstraintSet.END, view.id, ConstraintSet.END)
            constraintSet.setMargin(description.id, ConstraintSet.BOTTOM, dpToPx(8))
            constraintSet.applyTo(constraintLayout)

            // Starts fully transparent so fadeIn has something to fade from.
            description.alpha = 0f
            description.fadeIn {
                description.post {
                    ActionDescriptionLaunchLambda(description).invoke() // shown a second, then removed
                }
            }
        }

    }

    internal var job: Job = Job()

    init {
        FrameLayout.inflate(context, R.layout.view_action_description, this)
        // Elevation together with the rounded outline below gives the label a shadow with 4 dp
        // corners.
        elevation = dpToPx(4f)

        outlineProvider = RoundedOutlineProvider()
    }

    class RoundedOutlineProvider : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(Rect(0, 0, view.width, view.height), dpToPx(4f))
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels anything running under this view's job once it is detached.
        job.cancel()
    }

}
