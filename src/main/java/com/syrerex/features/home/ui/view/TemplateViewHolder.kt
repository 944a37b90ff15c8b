/*
 * Binds a template cell to a card that shows its preview, a pro badge and, for blank templates, a
 * title and logo. bind sizes the card from the template's aspect ratio and then calls loadPreview,
 * which clears the image and picks one of three sources: a cached preview file when the item is
 * selected, the blank-template artwork, or a remote image. Each remote or cached load attaches its
 * own click listener only once a bitmap arrives. The holder keeps the bound item so that delayed
 * loads can detect rebinding and so attach and detach events can report the template's selection.
 */
package com.syrerex.features.home.ui.view

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView

import com.syrerex.application.RemoteConfigManager
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.cell.TemplateItem
import com.syrerex.models.Template
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder

import app.imageutil.clearImage
import app.imageutil.loadDrawable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TemplateViewHolder(itemView: View) : CellViewHolder(itemView) {
    /**
     * Last bound item; stays null until bind receives a TemplateItem, which makes onAttached and
     * onDetached do nothing.
     */
    private var item: TemplateItem? = null

    override fun bind(cell: CellItem) {
        // Cells of any other type are ignored and leave the previous binding in place.
        val item = cell as? TemplateItem ?: return

        this.item = item

        // The callback swaps in the new template and reloads only the preview, so the card width,
        // pro badge and title keep the values from the last bind.
        item.onItemClick = { template ->
            item.template = template
            loadPreview(item)
        }

        val layoutParams = itemView.findViewById<CardView>(R.id.template_item_image_card_view).layoutParams
        // The width scales the default size by width over height, so a 120 px default at a 4:3
        // ratio gives 160 px, truncated by toInt.
        layoutParams.width = itemView.context.resources.getDimension(R.dimen.template_default_size)
            .times(item.template.aspectRatio.width)
            .div(item.template.aspectRatio.height)
            .toInt()
        itemView.findViewById<CardView>(R.id.template_item_image_card_view).layoutParams = layoutParams

        itemView.findViewById<AppCompatImageView>(R.id.template_item_pro_logo).visibility = if (item.template.isPro) View.VISIBLE else View.GONE

        // The title is hidden first so a recycled view never shows a stale name; it reappears only
        // for a blank template with blankTemplate set.
        itemView.findViewById<AppCompatTextView>(R.id.template_item_title).visibility = View.GONE
        if (item.template.isBlank) {
            item.template.blankTemplate?.let {
                itemView.findViewById<AppCompatTextView>(R.id.template_item_title).setText(it.name)
                itemView.findViewById<AppCompatTextView>(R.id.template_item_title).visibility = View.VISIBLE
            }
        }

        loadPreview(item)
    }

    private fun loadPreview(item: TemplateItem) {
        // Clearing first and installing the no-op listener means taps do nothing until a new
        // bitmap has loaded.
        itemView.findViewById<AppCompatImageView>(R.id.template_item_image).clearImage()
        itemView.findViewById<View>(R.id.template_item_image_layout).setOnClickListener(NoOpClickListener.INSTANCE)
        itemView.findViewById<AppCompatImageView>(R.id.template_item_image).visibility = View.VISIBLE
        itemView.findViewById<AppCompatImageView>(R.id.template_blank_item_image).visibility = View.GONE
        itemView.findViewById<AppCompatImageView>(R.id.template_blank_item_icon).visibility = View.GONE

        // A selected item takes priority over the blank and remote cases.
        if (item.selected) {
            // Look up the locally cached preview off the main thread, then display it on the main thread
            GlobalScope.launch {
                // This runs on GlobalScope's default dispatcher, so the file check stays off the
                // main thread.
                val file = Template.getPreviewCacheFile(itemView.context, item.template.id)
                val exists = file.exists()

                launch(Dispatchers.Main) {
                    // The holder may have been rebound to another row while the lookup ran.
                    if (this@TemplateViewHolder.item !== item) return@launch
                    // A missing cache file leaves the image empty and the no-op listener in place.
                    if (exists) {
                        itemView.findViewById<AppCompatImageView>(R.id.template_item_image).loadDrawable(file, skipCache = true, ignoreExif = true, fadeIn = true, centerCrop = true) { _, bitmap ->
                            itemView.findViewById<View>(R.id.template_item_image_layout).setOnClickListener(TemplateClickListener(item, this@TemplateViewHolder, bitmap))
                        }
                    } else {
                        itemView.findViewById<AppCompatImageView>(R.id.template_item_image).clearImage()
                    }
                }
            }
        } else if (item.template.isBlank) {
            // Blank templates show the blank image and icon instead of the main image and get
            // their listener at once, without waiting for a bitmap.
            itemView.findViewById<AppCompatImageView>(R.id.template_item_image).visibility = View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.template_blank_item_image).visibility = View.VISIBLE
            itemView.findViewById<AppCompatImageView>(R.id.template_blank_item_icon).visibility = View.VISIBLE

            item.template.blankTemplate?.logo?.let {
                itemView.findViewById<AppCompatImageView>(R.id.template_blank_item_icon).setImageResource(it)
            }

            itemView.findViewById<View>(R.id.template_item_image_layout).setOnClickListener(BlankTemplateClickListener(item, this))
        } else if (item.template.imagePath.isNotEmpty()) {
            // The remote-config flag chooses between a URL built from imagePath and a storage
            // reference, and each path attaches a different listener type.
            if (RemoteConfigManager.getBoolean(RemoteConfigManager.RemoteConfigKey.CACHE_FIREBASE_ASSETS)) {
                val url = com.shared.network.interceptor.RequestInterceptor.redirect("https://cdn.example/v1/assets-cached.jpg?path=%s".format(item.template.imagePath))
                itemView.findViewById<AppCompatImageView>(R.id.template_item_image).loadDrawable(url, ignoreExif = true, fadeIn = true, centerCrop = true) { _, bitmap ->
                    itemView.findViewById<View>(R.id.template_item_image_layout).setOnClickListener(TemplateSelectListener(item, this, bitmap))
                }
            } else {
                // With no storageRef nothing loads, and the card stays empty with the no-op
                // listener.
                item.storageRef?.child(item.template.imagePath)?.let { ref ->
                    itemView.findViewById<AppCompatImageView>(R.id.template_item_image).loadDrawable(ref, ignoreExif = true, fadeIn = true, centerCrop = true) { _, bitmap ->
                        itemView.findViewById<View>(R.id.template_item_image_layout).setOnClickListener(TemplateLongClickListener(item, this, bitmap))
                    }
                }
            }

        }
    }

    /**
     * Reports the bound template as selected when the view attaches, and as unselected in
     * onDetached.
     */
    override fun onAttached() {
        item?.let {
            it.onSelectionChange?.invoke(it.template, true)
        }
    }

    override fun onDetached() {
        item?.let {
            it.onSelectionChange?.invoke(it.template, false)
        }
    }

    companion object {
        const val VIEW_TYPE = 0
    }
}
