/*
 * Shows the stage helper image only for a non-null bitmap and sets that bitmap as its image; null
 * hides the view and clears it.
 */
package com.syrerex.features.template_edit.ui

import android.graphics.Bitmap
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isVisible
import com.syrerex.editorphotoscamera.R

fun EditTemplateActivity.updateStageHelper(bitmap: Bitmap?) {
    findViewById<AppCompatImageView>(R.id.edit_template_stage_helper).isVisible = bitmap != null
    findViewById<AppCompatImageView>(R.id.edit_template_stage_helper).setImageBitmap(bitmap)
}
