/*
 * Switches the edit screen into resize preview mode once the preview bitmaps are ready. The
 * rendered bitmap and its background go into two image views, which are made visible while the
 * stage is removed from layout. Inside the size bottom sheet, the loader fades out and the size
 * list fades in.
 */
package com.syrerex.features.template_edit.ui

import android.graphics.Bitmap
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.ui.view.EditTemplateSizeBottomSheet
import com.syrerex.shared.ui.Stage

class ShowResizePreviewLambda(
    private val activity: EditTemplateActivity,
) : Function2<Bitmap, Bitmap, Unit> {
    override fun invoke(
        bitmap: Bitmap,
        backgroundBitmap: Bitmap,
    ) {
        // Both bitmaps are set before their views are made visible, so the views appear already
        // holding the new images.
        activity.findViewById<AppCompatImageView>(R.id.edit_template_resize_preview).setImageBitmap(bitmap)
        activity.findViewById<AppCompatImageView>(R.id.edit_template_resize_preview_background).setImageBitmap(backgroundBitmap)
        activity.findViewById<AppCompatImageView>(R.id.edit_template_resize_preview).visibility = View.VISIBLE
        activity.findViewById<AppCompatImageView>(R.id.edit_template_resize_preview_background).visibility = View.VISIBLE
        // GONE takes the stage out of layout, not just out of sight, so the preview views are what
        // remain on screen.
        activity.findViewById<Stage>(R.id.edit_template_stage).visibility = View.GONE
        val sizeBottomSheet: EditTemplateSizeBottomSheet =
            activity.findViewById(R.id.edit_template_edit_template_size_bottom_sheet)
        // The loader and the list are looked up inside the size bottom sheet view rather than
        // across the whole activity.
        sizeBottomSheet.findViewById<ProgressBar>(R.id.edit_template_size_loader).fadeOut()
        sizeBottomSheet.findViewById<RecyclerView>(R.id.edit_template_size_recycler_view).fadeIn()
    }
}
