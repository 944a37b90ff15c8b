/*
 * Applies a custom size: stores width, height and fit mode in the view model, resizes the canvas
 * with the flag false, then marks the activity dirty.
 */
package com.syrerex.features.template_edit.ui

import android.util.Size
import com.syrerex.models.FitMode

internal class OnCustomSizeSelectedAction(private val activity: EditTemplateActivity) : Function3<Int, Int, FitMode, Unit> {


    override fun invoke(width: Int, height: Int, aspect: FitMode) {
        activity.viewModel.setCustomSize(width, height, aspect)
        activity.updateCanvasSize(Size(width, height), false)
        activity.markDirty(true)
    }

}
