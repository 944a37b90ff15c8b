/*
 * Binds one font row in the picker. An embedded font shows its family name as text in the default
 * typeface and calls the cell's onDownload. A Google font instead shows a rendered preview image
 * loaded from a URL built from its name. Each full bind puts an onTypefaceLoaded callback on the
 * cell that hides the loader and sets the title's typeface, and applyFont calls it once the
 * typeface is ready. A payload bind refreshes only the checkmark, loader, click listeners and
 * favorite star.
 */
package com.syrerex.features.picker_font.ui.view

import android.graphics.Typeface
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.imageutil.loadImage
import app.imageutil.setTint
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_font.data.EmbeddedFontMetadata
import com.syrerex.features.picker_font.data.GoogleFontMetadata
import com.syrerex.features.picker_font.data.cell.FontCell
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder

class FontViewHolder(itemView: View) : CellViewHolder(itemView) {
    companion object {
        /**
         * The favorite state is kept in cell.isFavorite. It is flipped before the icon and
         * onSelect run, so both see the new value.
         */
        fun onFavoriteClicked(cell: FontCell, holder: FontViewHolder, view: View) {
            cell.isFavorite = !cell.isFavorite
            holder.updateFavoriteIcon(cell.isFavorite)
            // The cell's onSelect callback also gets the favorite tap, and it receives the cell
            // with isFavorite already changed.
            cell.onSelect?.let { callback -> callback(cell) }
        }
    }

    private fun updateFavoriteIcon(isSelected: Boolean) {
        val colorPrimary = itemView.context.getColor(R.color.colorPrimary)
        val black = itemView.context.getColor(R.color.black)
        // A favorite gets the filled star tinted colorPrimary, and any other font gets the
        // outlined star tinted black.
        val icon = if (isSelected) R.drawable.ic_star else R.drawable.ic_star_border
        val tint = if (isSelected) colorPrimary else black

        itemView.findViewById<AppCompatImageView>(R.id.font_picker_font_favorite)
            .setImageResource(icon)
        itemView.findViewById<AppCompatImageView>(R.id.font_picker_font_favorite).setTint(tint)
    }

    /**
     * The checkmark comes from selectedFilter, which is separate from isFavorite, which drives the
     * favorite star.
     */
    private fun bindActions(cell: FontCell) {
        itemView.findViewById<AppCompatImageView>(R.id.font_picker_font_selected).visibility =
            if (cell.isSelectedFont(cell)) View.VISIBLE else View.GONE

        // The loader shows while isDownloading is true. applyFont clears that flag, and the
        // onTypefaceLoaded callback hides the loader directly.
        itemView.findViewById<ProgressBar>(R.id.font_picker_font_loader).visibility =
            if (cell.isDownloading) View.VISIBLE else View.GONE
        itemView.findViewById<AppCompatImageView>(R.id.font_picker_font_favorite).setOnClickListener { view ->
            onFavoriteClicked(cell, this, view)
        }
        // A tap anywhere on the row goes to FontCellLoadClickListener with this holder and the
        // cell.
        itemView.findViewById<ConstraintLayout>(R.id.font_picker_font_container)
            .setOnClickListener(FontCellLoadClickListener(this, cell))
    }

    override fun bind(cell: CellItem) {
        (cell as? FontCell)?.let { fontCell ->
            when (val font = fontCell.font) {
                is EmbeddedFontMetadata -> {
                    itemView.findViewById<AppCompatTextView>(R.id.font_picker_font_title).visibility =
                        View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.font_picker_font_title).typeface =
                        Typeface.DEFAULT
                    itemView.findViewById<AppCompatTextView>(R.id.font_picker_font_title).text =
                        fontCell.font.familyName

                    itemView.findViewById<AppCompatImageView>(R.id.font_picker_font_preview).visibility =
                        View.GONE

                    // onDownload is called on every full bind of an embedded font, not only on a
                    // tap.
                    fontCell.onDownload?.let { callback -> callback(fontCell) }
                }

                is GoogleFontMetadata -> {
                    itemView.findViewById<AppCompatTextView>(R.id.font_picker_font_title).visibility =
                        View.GONE

                    itemView.findViewById<AppCompatImageView>(R.id.font_picker_font_preview).visibility =
                        View.VISIBLE

                    // The font name goes into the rendered-PNG path, and the result passes through
                    // RequestInterceptor.redirect. The image load skips the memory cache.
                    val url =
                        com.shared.network.interceptor.RequestInterceptor.redirect(String.format("https://assets.example/gfonts/rendered/%s.png", fontCell.font.name))
                    itemView.findViewById<AppCompatImageView>(R.id.font_picker_font_preview).loadImage(
                        url,
                        skipMemoryCache = true
                    )
                }
            }

            // Hides the loader and applies the typeface once it has been loaded
            fontCell.onTypefaceLoaded = { typeface: Typeface? ->
                itemView.findViewById<ProgressBar>(R.id.font_picker_font_loader).visibility =
                    View.GONE
                typeface?.let {
                    // A null typeface keeps the title's current typeface. For a Google font the
                    // title is hidden, so only the loader change shows.
                    itemView.findViewById<AppCompatTextView>(R.id.font_picker_font_title).typeface =
                        typeface
                }
            }

            bindActions(fontCell)
            updateFavoriteIcon(fontCell.isFavorite)
        }
    }

    override fun bindPayloads(cell: CellItem, payloads: MutableList<Any>) {
        super.bindPayloads(cell, payloads)
        (cell as? FontCell)?.let { fontCell ->
            bindActions(fontCell)
            // A payload bind leaves the title, the preview image and the onDownload call from the
            // last full bind as they were.
            updateFavoriteIcon(fontCell.isFavorite)
        }
    }
}
