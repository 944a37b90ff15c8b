/*
 * A bottom-sheet panel that lists the blank template sizes, tracks a chosen width, height and fit
 * mode, and reports through nullable callback properties that are skipped when unset. init builds
 * one TemplateSizeItem per BlankTemplate, gives each a SelectSizeAction as its tap handler, and
 * shows them in a vertical RecyclerView through a CoreAdapter. setCurrentSize resets the panel for
 * a given size and highlights the first row of that size. applySize records a new size and reports
 * it through onSizeChanged. The Done button reports the stored size only when a pro subscription
 * is active and both sides are positive.
 */
package com.syrerex.features.template_edit.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.SubscriptionManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.listitems.TemplateSizeItem
import com.syrerex.models.BlankTemplate
import com.syrerex.models.FitMode
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CoreAdapter

class EditTemplateSizeBottomSheet(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(context, attrs) {
    
    /**
     * Filled once in init from BlankTemplate.getAll(). Positions in this list are the
     * adapter positions.
     */
    val cells: ArrayList<CellItem> = arrayListOf()
    var adapter: CoreAdapter? = null
    /**
     * Receives width, height and fit mode from Done; it is never called with a zero size.
     */
    var onSizeSelected: ((Int, Int, FitMode) -> Unit)? = null
    var onAspectChanged: ((FitMode) -> Unit)? = null
    /**
     * Called from Done whenever SubscriptionManager.isProActive is false, whatever size is stored.
     */
    var onFallback: (() -> Unit)? = null
    var onClose: (() -> Unit)? = null
    var onSizeChanged: ((Int, Int) -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    
    private var selectedTemplate: TemplateSizeItem? = null
    /**
     * Zero, in either this field or selectedHeight, means no size was chosen; Done then calls
     * onClose instead of onSizeSelected.
     */
    private var selectedWidth: Int = 0
    private var selectedHeight: Int = 0
    /**
     * FIT matches a checked aspect switch and FILL matches an unchecked one.
     */
    private var aspectMode: FitMode = FitMode.FIT

    fun getSelectedTemplate() = selectedTemplate
    fun setSelectedTemplate(item: TemplateSizeItem?) { selectedTemplate = item }
    fun getSelectedWidth() = selectedWidth
    fun setSelectedWidth(width: Int) { selectedWidth = width }
    fun getSelectedHeight() = selectedHeight
    fun setSelectedHeight(height: Int) { selectedHeight = height }

    init {
        inflate(context, R.layout.edit_template_edit_tempalte_size_bottom_sheet, this)

        findViewById<FloatingActionButton>(R.id.edit_template_size_fab_close)
            .setOnClickListener {
                onClose?.invoke()
            }

        cells.clear()

        // The cell's selected flag copies isCustom, so only custom templates start with it set.
        // Cell order follows getAll() and fixes the adapter positions.
        BlankTemplate.getAll().forEach { blankTemplate ->
            val templateSizeItem = TemplateSizeItem(
                title = context.getString(blankTemplate.name),
                width = blankTemplate.width,
                height = blankTemplate.height,
                selected = blankTemplate.isCustom,
                badge = blankTemplate.logo
            )
            // A tap moves the highlight to this cell and applies its size; the custom cell cancels.
            templateSizeItem.onClick = SelectSizeAction(this, templateSizeItem, blankTemplate)
            cells.add(templateSizeItem)
        }

        adapter = CoreAdapter(context, cells)

        val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
            context,
            androidx.recyclerview.widget.LinearLayoutManager.VERTICAL,
            false
        )
        layoutManager.initialPrefetchItemCount = 0

        // The safe call leaves the list unattached, with no error, if the layout has no such
        // RecyclerView.
        findViewById<RecyclerView>(R.id.edit_template_size_recycler_view)?.apply {
            this.layoutManager = layoutManager
            // The label is needed because, inside apply, a bare adapter means the RecyclerView's
            // own property.
            adapter = this@EditTemplateSizeBottomSheet.adapter
            setHasFixedSize(true)
        }

        // Example: with pro active and 1080x1920 stored, onSizeSelected(1080, 1920, aspectMode)
        // runs. With pro active and 0x0 stored, onClose runs. Without pro, onFallback runs.
        findViewById<MaterialButton>(R.id.edit_template_size_done).setOnClickListener {
            if (SubscriptionManager.isProActive){
                if (selectedWidth>0&&selectedHeight>0){
                    onSizeSelected?.invoke(selectedWidth,selectedHeight,aspectMode)
                }else{
                    onClose?.invoke()
                }
            }else{
                onFallback?.invoke()
            }

        }
        val aspectSwitch=findViewById<SwitchMaterial>(R.id.edit_template_size_aspect_switch)
        // Each change is stored first and then reported at once through onAspectChanged.
        aspectSwitch.setOnCheckedChangeListener { _, isChecked ->
            aspectMode = if (isChecked) {
                FitMode.FIT
            } else {
                FitMode.FILL
            }
            onAspectChanged?.invoke(aspectMode)
        }
    }
    
    /**
     * Applies a size not taken from a row (the custom size): the selected row, the custom cell
     * once tapped, is marked enabled and refreshed with payload true. The new size is shown and
     * reported right away.
     */
    fun applySize(width: Int, height: Int){
       selectedTemplate?.let { oldSize->
           oldSize.enabled = true
           adapter?.notifyItemChanged(cells.indexOf(oldSize), true)
       }
        // No range check happens here; a zero or negative side is only caught later by the Done
        // check.
        selectedWidth=width
        selectedHeight=height
        findViewById<AppCompatTextView>(R.id.edit_template_size_current).text="${selectedWidth}x${selectedHeight}"
        onSizeChanged?.invoke(width,height)


    }
    /**
     * Resets the panel for a size: it stores the aspect mode, shows the size text, shows the
     * loader, and hides the list at alpha 0, scrolled to the top. This method leaves the list
     * hidden. It does not touch selectedWidth or selectedHeight.
     */
    fun setCurrentSize(width: Int, height: Int,defaultAspect: FitMode){
        aspectMode=defaultAspect
        findViewById<AppCompatTextView>(R.id.edit_template_size_current).text="${width}x${height}"
        // A checked-state change here goes through the listener set in init, so onAspectChanged
        // can fire during this call.
        findViewById<SwitchMaterial>(R.id.edit_template_size_aspect_switch).isChecked = aspectMode==FitMode.FIT
        findViewById<ProgressBar>(R.id.edit_template_size_loader).visibility=View.VISIBLE
        findViewById<ProgressBar>(R.id.edit_template_size_loader).alpha=1.0f
        (findViewById<RecyclerView>(R.id.edit_template_size_recycler_view)).apply {
            visibility = View.GONE
            alpha = 0.0f
            scrollToPosition(0)
        }
        // Only the first template matching the size gets selected
        var hasSelectedTemplate=false
        cells.forEach { oldSize ->
            if (oldSize is TemplateSizeItem) {
                // Every row is rewritten, so rows of another size lose enabled. Example: with two
                // 1080x1080 rows and size 1080x1080, only the first is enabled. If no row matches,
                // selectedTemplate keeps its earlier value.
                oldSize.enabled = oldSize.width==width&&oldSize.height==height&&!hasSelectedTemplate
                if (oldSize.enabled){
                    hasSelectedTemplate=true
                    selectedTemplate=oldSize
                }
            }
        }
        // A full refresh, since the enabled flag may have changed on any row.
        adapter?.notifyDataSetChanged()

    }

}
