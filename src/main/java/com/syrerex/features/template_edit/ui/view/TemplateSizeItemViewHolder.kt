/*
 * Binds a template size cell: its title, a selection marker driven by the enabled flag, a
 * thumbnail card whose aspect ratio follows the cell's width and height, an optional badge icon,
 * and a click listener. A full bind sets all of these. The payload path runs the base handling
 * first and then refreshes only the marker.
 */
package com.syrerex.features.template_edit.ui.view

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.listitems.TemplateSizeItem
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder

class TemplateSizeItemViewHolder(view: View) : CellViewHolder(view) {
  override fun bindPayloads(cell: CellItem, payloads: MutableList<Any>) {
    super.bindPayloads(cell, payloads)
    if (cell is TemplateSizeItem) {
      // The marker follows enabled, not selected, so it is visible only while the cell is enabled.
      itemView.findViewById<View>(R.id.template_size_item_view_selected).visibility =
        if (cell.enabled) {
          View.VISIBLE
        } else {
          View.GONE
        }
    }
  }

  override fun bind(cell: CellItem) {
    if (cell is TemplateSizeItem) {
      itemView.findViewById<AppCompatTextView>(R.id.template_size_item_title).text = cell.title

      itemView.findViewById<View>(R.id.template_size_item_view_selected).visibility =
        if (cell.enabled) {
          View.VISIBLE
        } else {
          View.GONE
        }

      // Clones the container's current constraints, sets the card's ratio to width:height and
      // applies them back. For example, 1080:1920 gives a portrait card.
      val set = ConstraintSet()
      set.clone(itemView.findViewById(R.id.template_size_item_container) as ConstraintLayout)
      set.setDimensionRatio(
        itemView.findViewById<CardView>(R.id.template_size_item_image_card_view).id,
        "${cell.width}:${cell.height}"
      )
      set.applyTo(itemView.findViewById(R.id.template_size_item_container) as ConstraintLayout)

      // Hidden first so a recycled holder does not keep an earlier cell's badge when this cell has
      // none.
      itemView.findViewById<AppCompatImageView>(R.id.template_size_item_icon).visibility = View.GONE
      if (cell.badge != null) {
        itemView.findViewById<AppCompatImageView>(R.id.template_size_item_icon).setImageResource(cell.badge!!)
        itemView.findViewById<AppCompatImageView>(R.id.template_size_item_icon).visibility = View.VISIBLE
      }
      // A new listener is attached on every bind, carrying the current cell.
      itemView.findViewById<View>(R.id.template_size_item_view).setOnClickListener(TemplateSizeItemClickListener(cell))
    }
  }
}
