/*
 * Loads a concept's preview into the bottom sheet's preview image. The suspend invoke fetches the
 * preview in the caller's coroutine, then launches the image load on the main dispatcher within
 * the supplied scope.
 */
package com.syrerex.features.template_edit.ui.view

import androidx.appcompat.widget.AppCompatImageView
import app.imageutil.dpToPx
import app.imageutil.loadImage
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.concept.Concept
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoadConceptPreviewCoroutine(
  private val concept: Concept,
  private val sheet: EditTemplateBottomSheet
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // A null preview launches nothing and leaves the image view as it was.
    concept.getPreview()?.let {
      scope.launch(Dispatchers.Main) {
        // Uses the same shadow rule as the concept list cells: only ordinals 1 and 2.
        val ordinal = concept.label.ordinal
        sheet.findViewById<AppCompatImageView>(R.id.bottom_sheet_preview)
          .loadImage(
            it,
            fitCenter = true,
            dropShadowDepth = ordinal == 1 || ordinal == 2,
            resize = dpToPx(8)
          )
      }
    }
  }
}
