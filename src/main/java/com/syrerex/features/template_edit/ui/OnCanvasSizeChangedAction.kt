/*
 * Handles a canvas size change by storing the width and height in the view model first, then
 * resizing the activity's canvas with the flag set to true.
 */
package com.syrerex.features.template_edit.ui

import android.util.Size

internal class OnCanvasSizeChangedAction(private val activity: EditTemplateActivity) : Function2<Int, Int, Unit> {


    override fun invoke(width: Int, height: Int) {
        activity.viewModel.setTemplateSize(width, height)
        activity.updateCanvasSize(Size(width, height), true)
    }

}
