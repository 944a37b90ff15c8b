/*
 * Renders one saved template tile and keeps it in step with the cell's flags, with bind and
 * bindPayloads both going through updateUI and differing only in whether the mask change is
 * animated. updateUI first sets click handlers, then starts a background coroutine that looks for
 * a local preview file. That coroutine hops to the main thread to load either the file or the
 * remote image from cell.storageRef, and a loaded bitmap swaps in a click listener carrying it.
 * The rest runs at once: lock and progress state, the more button, the sync icon, the selection
 * mask and the card's aspect ratio.
 */
package com.syrerex.features.home.ui.view

import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import app.imageutil.loadImage
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.cell.MyContentTemplateItem
import com.syrerex.models.User
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MyContentTemplateItemViewHolder constructor(itemView: View): CellViewHolder(itemView) {

    private fun updateUI(cell: MyContentTemplateItem, animate: Boolean) {
        // This tap handler is only a starting value: once an image finishes loading, the loadImage
        // callback replaces it with a listener that also carries the bitmap.
        itemView.findViewById<View>(R.id.my_content_template_item_image_layout)
            .setOnClickListener(CellImageClickListener(cell, this))

        itemView.findViewById<View>(R.id.my_content_template_item_image_layout)
            .setOnLongClickListener(CellLongClickListener(cell))

        // GlobalScope.launch runs on Dispatchers.Default, so the file existence and length checks
        // stay off the main thread while the rest of updateUI carries on synchronously.
        GlobalScope.launch {
            var templateImageLocalPreviewFile = cell.template.getPreviewFile(itemView.context)

            val hasLocalImageFile = templateImageLocalPreviewFile.exists()

            // The preview's byte length serves as the image key, so a 20480-byte file gives
            // "20480" and a rewrite that changes its size yields a new key; if reading the length
            // throws, localUpdatedAt is used instead.
            val key = try {
                templateImageLocalPreviewFile.length().toString()
            } catch (exception: Exception) {
                cell.template.localUpdatedAt
            }

            // View work has to run on the main thread, so loading is launched on Dispatchers.Main
            // as a child of the background coroutine.
            launch(Dispatchers.Main) {
                // A local preview takes priority over the remote copy; its callback switches the
                // tap handler to CellBitmapClickListener with the decoded bitmap.
                if (hasLocalImageFile) {
                    itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_image).loadImage(
                        file = templateImageLocalPreviewFile,
                        crossFade = true,
                        centerCrop = true,
                        key = key,
                        callback = { _, bitmap ->
                            itemView.findViewById<View>(R.id.my_content_template_item_image_layout)
                                .setOnClickListener(CellBitmapClickListener(cell, this@MyContentTemplateItemViewHolder, bitmap))
                        }
                    )
                } else {
                    // With no local file and an empty imagePath, loadImage is not called and the
                    // image view keeps whatever it showed before.
                    if (cell.template.imagePath.isNotEmpty()) {
                        // download from firebase storage
                        val storageRef = cell.storageRef

                        if (storageRef == null) {
                            // This returns only from the main-thread coroutine, leaving the image
                            // untouched when the cell has no storage reference.
                            return@launch
                        }

                        val remoteTemplateImageReference = storageRef.child("${cell.template.imagePath}")

                        // The remote callback installs CellBitmapSelectListener, not the
                        // CellBitmapClickListener used for local files.
                        itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_image).loadImage(
                            remoteTemplateImageReference,
                            isRemote = true,
                            crossFade = true,
                            centerCrop = true,
                            callback = { _, bitmap ->
                                itemView.findViewById<View>(R.id.my_content_template_item_image_layout)
                                    .setOnClickListener(CellBitmapSelectListener(cell, this@MyContentTemplateItemViewHolder, bitmap))
                            }
                        )
                    }
                }
            }
        }


        // A missing visibleProvider counts as not selected.
        val isSelected = cell.visibleProvider?.invoke() ?: false

        // Deletable takes precedence: such a tile is dimmed with the lock icon shown, and the
        // locked flag is not consulted.
        when (cell.deletable) {
            true -> { // Show complete disabled view
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_lock_icon).visibility = View.VISIBLE
                itemView.findViewById<CardView>(R.id.my_content_template_item_image_card_view).alpha = 0.25F
            }
            else -> { // Check if it is locked and show/hide loading view
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_lock_icon).visibility = View.GONE
                itemView.findViewById<CardView>(R.id.my_content_template_item_image_card_view).alpha = 1F

                // Both branches set the card alpha again after the reset to 1, so a locked tile
                // ends at 0.25 with the spinner fading in.
                when (cell.locked) {
                    true -> { // Show loading view
                        itemView.findViewById<CardView>(R.id.my_content_template_item_image_card_view).alpha = 0.25F
                        itemView.findViewById<ProgressBar>(R.id.my_content_template_item_progress).fadeIn()
                    }
                    else -> { // Hide loading view
                        itemView.findViewById<CardView>(R.id.my_content_template_item_image_card_view).alpha = 1F
                        itemView.findViewById<ProgressBar>(R.id.my_content_template_item_progress).fadeOut()
                    }
                }
            }
        }

        // Clicking is switched off first; View.setOnClickListener makes a view clickable again, so
        // only the unselected, non-deletable, logged-in case ends up clickable, while a selected
        // tile stays unclickable.
        itemView.findViewById<FrameLayout>(R.id.my_content_template_item_more).isClickable = false

        // The more button shows for a non-deletable tile when a user is logged in, for a deletable
        // tile only while selected, and is hidden otherwise; deletable, logged in and not selected
        // gives GONE.
        when (!cell.deletable && User.isLogged) {
            true -> {
                itemView.findViewById<FrameLayout>(R.id.my_content_template_item_more).visibility = View.VISIBLE
                if (!isSelected) {
                    itemView.findViewById<FrameLayout>(R.id.my_content_template_item_more)
                        .setOnClickListener(CellAltClickListener(cell))
                }
            }
            false -> {
                itemView.findViewById<FrameLayout>(R.id.my_content_template_item_more).visibility = if (cell.deletable && isSelected) { View.VISIBLE } else { View.GONE }
            }
        }

        // Show the cloud sync or offline icon depending on the remote state
        when (cell.template.remoteState.ordinal) {
            // Matching on ordinal ties each icon to the declaration position of the remote state
            // constants, so reordering that enum changes the icon; any other position clears the
            // drawable and hides it.
            1 -> {
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_sync_icon).setImageResource(R.drawable.ic_cloud_sync)
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_sync_icon).visibility = View.VISIBLE
            }
            2 -> {
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_sync_icon).setImageResource(R.drawable.ic_cloud_offline)
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_sync_icon).visibility = View.VISIBLE
            }
            else -> {
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_sync_icon).setImageDrawable(null)
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_sync_icon).visibility = View.GONE
            }
        }

        // Selected tiles hide the more icon and show one marker chosen by editable, with the mask
        // at 0.5 for editable and 0 otherwise; unselected tiles hide both markers and clear the
        // mask instantly.
        if (isSelected) {
            itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_more_icon).visibility = View.GONE

            if (cell.editable) {
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_more_selected).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_more_not_selected).visibility = View.GONE

                // animate is true only on the bindPayloads path, giving a 150 ms fade; a full bind
                // sets the alpha at once.
                when (animate) {
                    true -> { itemView.findViewById<View>(R.id.my_content_template_item_image_mask).animate().alpha(0.5F).setDuration(150).setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator()).start() }
                    else -> { itemView.findViewById<View>(R.id.my_content_template_item_image_mask).alpha = 0.5F }
                }
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_more_selected).visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_more_not_selected).visibility = View.VISIBLE

                itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_more_selected).visibility = View.GONE

                when (animate) {
                    true -> { itemView.findViewById<View>(R.id.my_content_template_item_image_mask).animate().alpha(0F).setDuration(150).setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator()).start() }
                    else -> { itemView.findViewById<View>(R.id.my_content_template_item_image_mask).alpha = 0F }
                }
            }
        } else {
            itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_more_icon).visibility = View.VISIBLE

            itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_more_selected).visibility = View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.my_content_template_item_more_not_selected).visibility = View.GONE

            itemView.findViewById<View>(R.id.my_content_template_item_image_mask).alpha = 0F
        }

        // Builds a ConstraintLayout ratio string, so a width of 4 and height of 5 gives "4:5".
        val aspectRatio = "${cell.template.aspectRatio.width}:${cell.template.aspectRatio.height}"

        // clone copies the layout's current constraints first, so applyTo changes only the card's
        // dimension ratio instead of resetting the other constraints.
        ConstraintSet().apply {
            clone(itemView.findViewById<ConstraintLayout>(R.id.my_content_template_item_layout))
            setDimensionRatio(itemView.findViewById<CardView>(R.id.my_content_template_item_image_card_view).id, aspectRatio)
            applyTo(itemView.findViewById<ConstraintLayout>(R.id.my_content_template_item_layout))
        }
    }

    override fun bind(cell: CellItem) {
        when (cell) {
            is MyContentTemplateItem -> {
                updateUI(cell, false)
            }
        }
    }

    /**
     * The base handling runs first, then the whole tile is redrawn with the mask change animated;
     * the payload contents are not inspected here.
     */
    override fun bindPayloads(cell: CellItem, payloads: MutableList<Any>) {
        super.bindPayloads(cell, payloads)

        when (cell) {
            is MyContentTemplateItem -> {
                updateUI(cell, true)
            }
        }
    }
}
