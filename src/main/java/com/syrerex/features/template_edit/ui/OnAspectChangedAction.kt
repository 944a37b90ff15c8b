/*
 * Maps a chosen fit mode onto the scale type of the resize preview image, so FILL crops the image
 * to cover the view while FIT shows all of it centered.
 */
package com.syrerex.features.template_edit.ui

import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.syrerex.editorphotoscamera.R
import com.syrerex.models.FitMode

internal class OnAspectChangedAction(private val activity: EditTemplateActivity) : Function1<FitMode, Unit> {


    override fun invoke(aspect: FitMode) {
        aspect.let {
            activity.findViewById<AppCompatImageView>(R.id.edit_template_resize_preview).apply {
                // The when is used as a value, so it must cover every FitMode, and a new mode
                // needs a branch here.
                scaleType = when (it) {
                    FitMode.FILL -> ImageView.ScaleType.CENTER_CROP
                    FitMode.FIT -> ImageView.ScaleType.FIT_CENTER
                }
            }
        }
    }

}
