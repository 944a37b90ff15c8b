/*
 * Keeps the black overlay in step with the floating action menu: the overlay fades in when the
 * menu opens and fades out when it closes.
 */
package com.syrerex.features.template_edit.ui

import android.view.View
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.ui.view.FabMenuLayout

class FabMenuStateLambda(
    private val activity: EditTemplateActivity,
) : Function1<FabMenuLayout.MenuState, Unit> {
    override fun invoke(state: FabMenuLayout.MenuState) {
        // Both MenuState values are handled, and each branch looks the overlay up again by id;
        // only the closing fade passes hideElseGone = true.
        when (state) {
            FabMenuLayout.MenuState.OPEN -> activity.findViewById<View>(R.id.edit_template_black_overlay).fadeIn()
            FabMenuLayout.MenuState.CLOSE -> activity.findViewById<View>(R.id.edit_template_black_overlay).fadeOut(hideElseGone = true)
        }
    }
}
