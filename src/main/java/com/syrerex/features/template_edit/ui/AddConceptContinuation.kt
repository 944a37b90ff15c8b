/*
 * Creates a concept from the source and mask bitmaps through the view model's data source and
 * inserts it into the current template. It then renders its text or fits its transform if needed,
 * off the main thread. Last, it switches to the main dispatcher to select the concept, reset the
 * view and pass it to the optional callback.
 */
package com.syrerex.features.template_edit.ui

import android.graphics.Bitmap
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.models.ObjectCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.log.Logger

class AddConceptContinuation(
   private val viewModel: EditTemplateViewModel,
   private val concept: Concept,
   private val sourceBitmap: Bitmap,
   private val maskBitmap: Bitmap,
   private val fit: Boolean,
   private val setCurrent: Boolean,
   private val onComplete: ((Concept) -> Unit)?
) {
   suspend fun run(scope: CoroutineScope) {
      val template = viewModel.template
      if (template == null) {
         Logger.log("currentTemplate is null")
         return
      }

      val newConcept = viewModel.conceptDataSource.createConceptAsync(
         template,
         concept,
         sourceBitmap,
         maskBitmap
      ).await()

      val hasWatermark = template.concepts.any { conceptItem ->
         conceptItem.label == ObjectCategory.WATERMARK
      }
      // The new concept goes to index 0, unless any existing concept has the watermark label; then
      // it goes to index 1 instead.
      val insertIndex = if (hasWatermark) 1 else 0
      template.concepts.add(insertIndex, newConcept)

      if (newConcept is TextConcept) {
         newConcept.renderText()
      }

      if (fit) {
         newConcept.computeTransform(template.size, false)
      }

      // UI work runs on Main, and run returns without waiting for this block to finish.
      scope.launch(Dispatchers.Main) {
         if (setCurrent) {
            viewModel.setCurrentConcept(newConcept)
         }
         viewModel.postReset()
         onComplete?.invoke(newConcept)
      }
   }
}
