/*
 * Builds a text concept from raw text and applies the shadow-move filter when the concept lists
 * one. It also applies the first favorite font if one exists, then hands the concept to the view
 * model with two 1×1 ARGB bitmaps.
 */
package com.syrerex.features.template_edit.ui

import android.content.Context
import android.graphics.Bitmap
import com.syrerex.features.template_edit.data.action.EffectKind
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.models.CodedText

class AddTextConceptContinuation(
   private val context: Context,
   private val viewModel: EditTemplateViewModel,
   private val rawText: String
) {
   fun run() {
      val codedText = CodedText().apply {
         rawText = this@AddTextConceptContinuation.rawText
      }
      val textConcept = TextConcept(context, codedText)
      // Only the first FilterAction whose name matches the shadow-move key is applied; if none
      // matches, nothing happens.
      textConcept.visibleFilterItems.firstOrNull { filterItem ->
         filterItem is FilterAction && filterItem.name == EffectKind.SHADOW_MOVE.key
      }?.apply(textConcept, null)

      viewModel.getFontManager().getFirstFavoriteFont()?.let { font ->
         textConcept.applyFont(font)
      }

      viewModel.addConcept(
         textConcept,
         Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
         Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
      )
   }
}
