/*
 * Drives a RecyclerView from one mutable list of CellItem, where each item's CellViewType ordinal
 * is its view type and picks both layout and holder class. loadCellsAsync can pre-inflate views
 * into per-type stacks that onCreateViewHolder drains before inflating normally. Binds go through
 * CellViewHolder, with non-empty payloads routed to bindPayloads, and binding the second-to-last
 * cell triggers load-more. Dragging is gated by the move filter, and the list changes through
 * addCells (append), updateCells (diff) or drag swaps.
 */
package com.syrerex.shared.ui.cell

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.picker.cells.GalleryExternalPickerViewHolder
import app.picker.cells.ImageCellViewHolder
import com.syrerex.features.help_center.ui.view.HelpVideoViewHolder
import com.syrerex.features.home.ui.view.FooterViewHolder
import com.syrerex.features.home.ui.view.MyContentTemplateItemViewHolder
import com.syrerex.features.home.ui.view.TemplateCategoryViewHolder
import com.syrerex.features.home.ui.view.TemplateViewHolder
import com.syrerex.features.picker_font.ui.view.FontCategoryViewHolder
import com.syrerex.features.picker_font.ui.view.FontViewHolder
import com.syrerex.features.picker_font.ui.view.SearchCellViewHolder
import com.syrerex.features.template_edit.ui.view.BatchModeViewHolder
import com.syrerex.features.template_edit.ui.view.ColorPickerViewHolder
import com.syrerex.features.template_edit.ui.view.ConceptItemViewHolder
import com.syrerex.features.template_edit.ui.view.TemplateSizeItemViewHolder
import com.syrerex.util.ui.dragselect.DragCallbacks
import java.util.Collections
import java.util.EnumMap
import java.util.Stack
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The passed-in list is mutated in place by addCells, updateCells and drag moves, so the caller's
 * reference sees those changes.
 */
class CoreAdapter(private val context: Context, private val cells: ArrayList<CellItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragCallbacks {

    private val cellLoader = AsyncLayoutInflater(context)

    /**
     * One stack of ready views per view type, filled by loadCellsAsync and popped by
     * onCreateViewHolder.
     */
    private val cachedViews = EnumMap<CellViewType, Stack<View>>(CellViewType::class.java)

    /**
     * Position predicate used for both drag start and drop; null means nothing can be dragged or
     * moved.
     */
    private var moveFilter: ((Int) -> Boolean)? = null

    private var onDragEnd: (() -> Unit)? = null

    private var onLoadMore: (() -> Unit)? = null

    override fun getItemCount(): Int = cells.size

    /**
     * The ordinal is mapped back by CellViewType.values()[viewType], so reordering the enum
     * changes these ints.
     */
    override fun getItemViewType(position: Int) = cells[position].viewType.ordinal

    fun addCells(cellsToAdd: List<CellItem>) {
        // Taken before addAll so the insert starts at the old end: 5 cells plus 3 new notifies
        // positions 5 to 7.
        val positionStart = cells.size
        cells.addAll(cellsToAdd)
        notifyItemRangeInserted(positionStart, cellsToAdd.size)
    }

    // Pre-inflates views of the given type in the background so onCreateViewHolder can reuse them
    fun loadCellsAsync(cellViewType: CellViewType, times: Int) {
        // Each inflate only queues work with AsyncLayoutInflater; its callback pushes the finished
        // view, so cached views appear some time after this returns.
        GlobalScope.launch {
            for (i in 0 until times) {
                // With a null parent the view gets no layout params, which is why
                // onCreateViewHolder assigns them after popping.
                cellLoader.inflate(
                    cellViewType.layoutRes,
                    null
                ) { view, _, _ ->
                    cachedViews.getOrPut(cellViewType) { Stack() }.push(view)
                }
            }
        }
    }

    fun setMoveFilter(filter: ((Int) -> Boolean)?) {
        this.moveFilter = filter
    }

    fun setOnDragEnd(callback: (() -> Unit)?) {
        this.onDragEnd = callback
    }

    fun setOnLoadMore(callback: (() -> Unit)?) {
        this.onLoadMore = callback
    }

    fun updateCells(newCells: List<CellItem>) {
        // CellDiffCallback compares the current list with newCells so DiffUtil sends targeted
        // insert, remove, move and change notifications instead of a full refresh.
        val diffCallback = CellDiffCallback(cells, newCells)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        diffResult.dispatchUpdatesTo(this)
        cells.clear()
        cells.addAll(newCells)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as CellViewHolder).bind(cells[position])
        // Fires when the second-to-last cell binds, e.g. position 18 of 20; with one cell the
        // target is -1 and it never fires, and rebinding that position fires it again.
        if (position == cells.size - 2) onLoadMore?.invoke()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val cellViewType = CellViewType.values()[viewType]
        // getOrDefault with a fresh Stack avoids a null lookup when this type was never preloaded.
        val view = if (cachedViews.getOrDefault(cellViewType, Stack()).isNotEmpty()) {
            val result = cachedViews.getOrDefault(cellViewType, Stack()).pop()
            // Params are set on both paths so the type's own sizing applies however the view was
            // inflated.
            result.layoutParams = cellViewType.createLayoutParams()
            result
        } else {
            LayoutInflater.from(context).inflate(cellViewType.layoutRes, parent, false).apply {
                layoutParams = cellViewType.createLayoutParams()
            }
        }

        // Each CellViewType shown in a list must be mapped here; an unlisted type throws
        // IllegalStateException at creation.
        return when (cellViewType) {
            CellViewType.CATEGORY -> TemplateCategoryViewHolder(view)
            CellViewType.TEMPLATE_ITEM -> TemplateViewHolder(view)
            CellViewType.MY_CONTENT_TEMPLATE_ITEM -> MyContentTemplateItemViewHolder(view)
            CellViewType.FOOTER -> FooterViewHolder(view)
            CellViewType.COLOR_PICKER_ITEM -> ColorPickerViewHolder(view)
            CellViewType.GALLERY_PICKER_ITEM -> ImageCellViewHolder(view)
            CellViewType.GALLERY_EXTERNAL_PICKER_ITEM -> GalleryExternalPickerViewHolder(view)
            CellViewType.FONT_CELL -> FontViewHolder(view)
            CellViewType.FONT_CATEGORY_CELL -> FontCategoryViewHolder(view)
            CellViewType.FONT_SEARCH -> SearchCellViewHolder(view)
            CellViewType.BATCH_MODE_ITEM -> BatchModeViewHolder(view)
            CellViewType.CONCEPT_ITEM -> ConceptItemViewHolder(view)
            CellViewType.TEMPLATE_SIZE -> TemplateSizeItemViewHolder(view)
            CellViewType.HELP_VIDEO -> HelpVideoViewHolder(view)
            else -> throw IllegalStateException("Need to implement getViewHolder for $cellViewType")
        }
    }

    override fun isDraggable(position: Int): Boolean {
        return moveFilter?.invoke(position) ?: false
    }

    override fun onDragFinished() {
        onDragEnd?.invoke()
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // Only the target position is checked; a refused move leaves list and display unchanged,
        // and an accepted one swaps the two cells.
        val canMove = moveFilter?.invoke(toPosition) ?: false
        if (canMove) {
            Collections.swap(cells, fromPosition, toPosition)
            notifyItemMoved(fromPosition, toPosition)
        }
    }

    override fun onItemSwiped(position: Int) {
        // NO-OP
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // The safe cast forwards attach and detach only to CellViewHolder instances.
        super.onViewAttachedToWindow(holder)
        (holder as? CellViewHolder)?.onAttached()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        (holder as? CellViewHolder)?.onDetached()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // The base implementation forwards an empty payload list to the two-argument bind, so
        // load-more still applies; payload binds skip it.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            (holder as CellViewHolder).bindPayloads(cells[position], payloads)
        }
    }
}
