/*
 * Binds a concept list cell: its title, a drag handle shown only for auto-pickable labels, a
 * preview image loaded in the background, and a click listener on the background view. Each holder
 * keeps the Job of its latest preview load, so binding the holder again cancels that load before
 * starting the one for the new cell.
 */
package com.syrerex.features.template_edit.ui.view

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.imageutil.dpToPx
import app.imageutil.loadImage
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.features.template_edit.data.listitems.ConceptItem
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ConceptItemViewHolder(view: View) : CellViewHolder(view) {
  /**
   * Holds the preview load started by the latest bind, so the next bind can cancel it.
   */
  private var previewJob: Job? = null

  override fun bind(cell: CellItem) {
    // Cells of any other type leave the views unchanged.
    if (cell is ConceptItem) {
      // Text concepts show their own raw text, and every other concept shows its label's string
      // resource.
      itemView.findViewById<AppCompatTextView>(R.id.concept_title).text =
        when (val concept = cell.concept) {
          is TextConcept -> concept.codedText.rawText
          else -> itemView.context.getString(cell.concept.label.labelRes)
        }
      itemView.findViewById<AppCompatImageView>(R.id.concept_draggable).visibility =
        if (cell.concept.label.isAutoPickable()) {
          View.VISIBLE
        } else {
          View.GONE
        }

      val imageView = itemView.findViewById<AppCompatImageView>(R.id.concept_image)
      // Cleared first so the previous cell's image is not shown while the new preview loads.
      imageView.setImageDrawable(null)
      previewJob?.cancel()
      // getPreview runs inside this coroutine, and a null preview leaves the image empty.
      previewJob = GlobalScope.launch {
        cell.concept.getPreview()?.let {
          // This launch is a child of the outer job, so cancelling previewJob also cancels the
          // image load.
          launch(Dispatchers.Main) {
            // Only label ordinals 1 and 2 get a drop shadow.
            val ordinal = cell.concept.label.ordinal
            itemView.findViewById<AppCompatImageView>(R.id.concept_image)
              .loadImage(
                it,
                fitCenter = true,
                dropShadowDepth = ordinal == 1 || ordinal == 2,
                resize = dpToPx(8)
              )
          }
        }
      }
      // A new listener is attached on every bind, carrying the current cell.
      itemView.findViewById<View>(R.id.concept_background).setOnClickListener(ConceptItemClickListener(cell))
    }
  }
}
