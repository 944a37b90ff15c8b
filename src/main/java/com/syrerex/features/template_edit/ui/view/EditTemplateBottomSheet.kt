/*
 * A three-stage bottom sheet for picking a concept, one of its tool groups and then one tool, with
 * a slider or a row of colors for editing the picked tool's value. Callers drive it: setConcepts
 * fills the draggable concept list, bindConcept switches to the groups stage (or back to concepts
 * when given null), and showToolsList puts the tools into view. The user's picks go back out
 * through the on… callbacks. The stage field, written only by setStage, decides which child views
 * are visible. One horizontal RecyclerView is shared between the tool groups and the tools, and
 * setStage swaps its adapter.
 */
package com.syrerex.features.template_edit.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.SubscriptionManager
import app.imageutil.getScreenHeight
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.slider.Slider
import com.syrerex.application.ColorPalette
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.app.model.ToolGroup
import com.syrerex.features.template_edit.data.app.model.Tool
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.listitems.ColorPickerItem
import com.syrerex.features.template_edit.data.listitems.ConceptItem
import com.syrerex.features.template_edit.ui.ToolAdapter
import com.syrerex.features.template_edit.ui.ToolGroupAdapter
import com.syrerex.models.ObjectCategory
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CoreAdapter
import com.syrerex.util.ui.dragselect.DragSwipeCallback
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Takes an AttributeSet so it can be declared in a layout; every child view is looked up by id in
 * the layout inflated in init.
 */
class EditTemplateBottomSheet(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * Receives the tapped concept from a concept row, or null when the deselect button is tapped.
     */
    var onConceptPicked: ((Concept?) -> Unit) ? = null
    /**
     * Receives the concepts in their new order once a drag has finished.
     */
    var onConceptsChanged: ((List<Concept>) -> Unit)? = null
    var onToolGroupPicked: ((ToolGroup) -> Unit) ? = null
    var onToolPicked: ((Tool) -> Unit)? = null
    /**
     * Fired instead of onToolPicked when a locked tool is tapped without an active subscription.
     */
    var onLockedTool: (() -> Unit)? = null

    enum class SheetStage { CONCEPTS, CONCEPT_TOOLS_GROUPS, CONCEPT_TOOLS_LIST }

    /**
     * setStage is not called in init, so until bindConcept or showToolGroups runs, visibilities
     * come from the layout XML.
     */
    private var stage: SheetStage = SheetStage.CONCEPTS

    val isToolsListMode: Boolean get() = stage == SheetStage.CONCEPT_TOOLS_LIST

    /**
     * First visible group position, saved when a group is picked so the groups stage can scroll
     * back to it; it returns to DEFAULT_INDEX after that scroll.
     */
    private var selectedGroupIndex = DEFAULT_INDEX

    private var currentConcept: Concept? = null
    fun getCurrentConcept() = currentConcept

    /**
     * Mutated in place and then notified, because conceptsAdapter holds this same list.
     */
    private val conceptItems = ArrayList<CellItem>()
    private val conceptsAdapter = CoreAdapter(context, conceptItems)

    /**
     * The position is read before the slider and color row are hidden and the group is handed to
     * onToolGroupPicked.
     */
    private val toolGroupsAdapter = ToolGroupAdapter { toolGroup ->
        val layoutManager = findViewById<RecyclerView>(R.id.bottom_sheet_concept_tool_groups_recycler_view).layoutManager as? LinearLayoutManager
        layoutManager?.let {
            selectedGroupIndex = it.findFirstVisibleItemPosition()
        }
        findViewById<Slider>(R.id.bottom_sheet_tool_slider).visibility = GONE
        findViewById<RecyclerView>(R.id.bottom_sheet_tool_color_picker).visibility = GONE
        onToolGroupPicked?.invoke(toolGroup)
    }

    private val colorItems = ArrayList<CellItem>()
    private val colorAdapter = CoreAdapter(context, colorItems)

    var toolsAdapter: ToolAdapter? = null

    init {
        inflate(context, R.layout.edit_template_bottom_sheet, this)

        // Only rows holding a concept whose label is auto-pickable can move; an out-of-range
        // position or a non-concept cell gives false.
        conceptsAdapter.setMoveFilter { position ->
            (conceptItems.getOrNull(position) as? ConceptItem)?.concept?.label?.isAutoPickable() == true
        }
        conceptsAdapter.setOnDragEnd {
            // Reads the reordered cells and skips any that are not ConceptItem.
            val concepts = conceptItems.mapNotNull { (it as? ConceptItem)?.concept }.toMutableList()
            onConceptsChanged?.invoke(concepts)
        }

        findViewById<RecyclerView>(R.id.bottom_sheet_concepts_recycler_view)?.let { list ->
            list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            list.setHasFixedSize(true)
            // Drag reordering goes through conceptsAdapter and respects the move filter set above.
            val itemTouchHelper = ItemTouchHelper(DragSwipeCallback(conceptsAdapter))
            itemTouchHelper.attachToRecyclerView(list)
            list.adapter = conceptsAdapter
        }
        // Caps the concept list at 60% of the screen, e.g. a 2000 px screen gives 1200 px.
        findViewById<RecyclerView>(R.id.bottom_sheet_concepts_recycler_view).layoutParams.height = (getScreenHeight(context) * 0.6).toInt()

        findViewById<RecyclerView>(R.id.bottom_sheet_concept_tool_groups_recycler_view)?.let { list ->
            list.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            list.setHasFixedSize(true)
            list.adapter = toolGroupsAdapter
        }

        findViewById<RecyclerView>(R.id.bottom_sheet_tool_color_picker).let { list ->
            list.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            list.setHasFixedSize(true)
            list.adapter = colorAdapter
        }

        // On a tap the lock check runs first, then any open editor is closed, then the editor
        // matching the tool's input control is opened.
        toolsAdapter = ToolAdapter { position, tool ->
            val toolAction = tool.action
            // When the action is selected and Pro is inactive, only onLockedTool fires: no editor
            // opens and onToolPicked is skipped.
            if (toolAction.selected && !SubscriptionManager.instance.isProActive) {
                onLockedTool?.invoke()
                return@ToolAdapter
            }
            findViewById<RecyclerView>(R.id.bottom_sheet_tool_color_picker).visibility = GONE
            findViewById<Slider>(R.id.bottom_sheet_tool_slider).visibility = GONE
            // The slider is shared across tools, so listeners bound for the previous tool would
            // otherwise keep firing.
            findViewById<Slider>(R.id.bottom_sheet_tool_slider).clearOnChangeListeners()

            when(toolAction) {
                is FilterAction -> {
                    // Any other type opens no editor but still reaches onToolPicked.
                    when(toolAction.type) {
                        // Value edited with the slider
                        FilterAction.InputControl.SLIDER -> {
                            toolsAdapter?.selectedTool = tool
                            findViewById<Slider>(R.id.bottom_sheet_tool_slider).visibility = VISIBLE
                            // SelectTemplateAction carries the sheet, the tool and its position so
                            // slider changes can be reported for this tool.
                            toolAction.bindSlider(
                                findViewById<Slider>(R.id.bottom_sheet_tool_slider),
                                SelectTemplateAction(this@EditTemplateBottomSheet, tool, position)
                            )
                        }
                        // Value edited with the color picker
                        FilterAction.InputControl.COLOR_PICKER -> {
                            toolsAdapter?.selectedTool = tool
                            // Rebuilds the color row from ColorPalette, with one SelectColorAction
                            // per color for this tool and position.
                            colorItems.clear()
                            colorItems.addAll(
                                ColorPalette.colors.map { color ->
                                    ColorPickerItem(
                                        Color.parseColor(color),
                                        SelectColorAction(toolAction, color, this@EditTemplateBottomSheet, tool, position)
                                    )
                                }
                            )
                            colorAdapter.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.bottom_sheet_tool_color_picker).visibility = VISIBLE
                        }
                        else -> {}
                    }
                }
            }
            // The adapter gets the current concept again before the pick is reported.
            toolsAdapter?.concept = currentConcept
            onToolPicked?.invoke(tool)
        }

        findViewById<AppCompatImageView>(R.id.bottom_sheet_tools_back_arrow).setOnClickListener {
            setStage(SheetStage.CONCEPT_TOOLS_GROUPS)
        }

        findViewById<FloatingActionButton>(R.id.bottom_sheet_fab_deselect_concept).setOnClickListener {
            onConceptPicked?.invoke(null)
        }
    }

    /**
     * Each branch sets every managed view, so the result does not depend on the previous stage.
     */
    private fun setStage(value: SheetStage) {
        this.stage = value
        when(value) {
            SheetStage.CONCEPTS -> {
                findViewById<AppCompatImageView>(R.id.bottom_sheet_preview).visibility = GONE
                findViewById<FloatingActionButton>(R.id.bottom_sheet_fab_deselect_concept).visibility = GONE

                findViewById<RecyclerView>(R.id.bottom_sheet_concepts_recycler_view).visibility = VISIBLE
                findViewById<RecyclerView>(R.id.bottom_sheet_concept_tool_groups_recycler_view).visibility = GONE
                // The shared list is left without an adapter while the concepts are shown.
                findViewById<RecyclerView>(R.id.bottom_sheet_concept_tool_groups_recycler_view).adapter = null
                findViewById<AppCompatImageView>(R.id.bottom_sheet_tools_back_arrow).visibility = GONE

                findViewById<Slider>(R.id.bottom_sheet_tool_slider).visibility = GONE
                findViewById<RecyclerView>(R.id.bottom_sheet_tool_color_picker).visibility = GONE
                
                findViewById<AppCompatTextView>(R.id.bottom_sheet_title).text = context.getString(R.string.edit_template_objects)
            }
            SheetStage.CONCEPT_TOOLS_GROUPS -> {
                findViewById<AppCompatImageView>(R.id.bottom_sheet_preview).visibility = VISIBLE
                findViewById<FloatingActionButton>(R.id.bottom_sheet_fab_deselect_concept).visibility = VISIBLE

                findViewById<RecyclerView>(R.id.bottom_sheet_concepts_recycler_view).visibility = GONE
                findViewById<RecyclerView>(R.id.bottom_sheet_concept_tool_groups_recycler_view).adapter = toolGroupsAdapter
                findViewById<RecyclerView>(R.id.bottom_sheet_concept_tool_groups_recycler_view).visibility = VISIBLE
                findViewById<AppCompatImageView>(R.id.bottom_sheet_tools_back_arrow).visibility = GONE

                findViewById<Slider>(R.id.bottom_sheet_tool_slider).visibility = GONE
                findViewById<RecyclerView>(R.id.bottom_sheet_tool_color_picker).visibility = GONE

                // Scrolls only when the saved index fits the current groups; e.g. index 5 with 3
                // groups skips the scroll and keeps 5 saved.
                if (selectedGroupIndex < toolGroupsAdapter.toolGroups.size) {
                    findViewById<RecyclerView>(R.id.bottom_sheet_concept_tool_groups_recycler_view).layoutManager
                        ?.scrollToPosition(selectedGroupIndex)
                    selectedGroupIndex = DEFAULT_INDEX
                }
            }
            SheetStage.CONCEPT_TOOLS_LIST -> {
                findViewById<AppCompatImageView>(R.id.bottom_sheet_preview).visibility = VISIBLE
                findViewById<FloatingActionButton>(R.id.bottom_sheet_fab_deselect_concept).visibility = VISIBLE

                findViewById<RecyclerView>(R.id.bottom_sheet_concepts_recycler_view).visibility = GONE
                // Only the adapter changes; the list's visibility stays as the groups stage left
                // it.
                findViewById<RecyclerView>(R.id.bottom_sheet_concept_tool_groups_recycler_view).adapter = toolsAdapter
                findViewById<AppCompatImageView>(R.id.bottom_sheet_tools_back_arrow).visibility = VISIBLE

                findViewById<Slider>(R.id.bottom_sheet_tool_slider).visibility = GONE
                findViewById<RecyclerView>(R.id.bottom_sheet_tool_color_picker).visibility = GONE
            }
        }
    }

    /**
     * Fills the shared color row for a caller-supplied callback, replacing any colors set by a
     * tool.
     */
    fun showColorPicker(withNoColor: Boolean, onColorPicked: (Int) -> Unit) {
        // With withNoColor the first cell reports Color.TRANSPARENT, so a palette of 10 colors
        // gives 11 cells.
        val pickerItems = (if (withNoColor) {
            listOf(
                ColorPickerItem(
                    Color.TRANSPARENT
                ) { onColorPicked(Color.TRANSPARENT) }
            )
        } else {
            emptyList()
        }) + ColorPalette.colors.map {
            val color = Color.parseColor(it)
            ColorPickerItem(color) { onColorPicked(color) }
        }
        colorItems.clear()
        colorItems.addAll(pickerItems)
        colorAdapter.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.bottom_sheet_tool_color_picker).visibility = VISIBLE
    }

    /**
     * Empties every list and the current concept but does not change the stage.
     */
    fun reset() {
        // The old concept's listener is replaced first, so a later change to it starts no preview
        // load for this sheet.
        currentConcept?.onChangedListener = {}
        currentConcept = null

        conceptItems.clear()
        conceptsAdapter.notifyDataSetChanged()

        toolGroupsAdapter.toolGroups = listOf()
        toolGroupsAdapter.selectedToolGroup = null
        toolGroupsAdapter.notifyDataSetChanged()

        toolsAdapter?.tools = listOf()
        toolsAdapter?.selectedTool = null
        toolsAdapter?.notifyDataSetChanged()

        colorItems.clear()
        colorAdapter.notifyDataSetChanged()
    }

    fun setConcepts(concepts: List<Concept>) {
        conceptItems.clear()
        // Concepts labelled WATERMARK get no row.
        concepts.forEach { concept ->
            if (concept.label == ObjectCategory.WATERMARK) {
                // Watermark is not selectable
            } else {
                conceptItems.add(
                    ConceptItem(concept) { onConceptPicked?.invoke(concept) }
                )
            }
        }
        conceptsAdapter.notifyDataSetChanged()
    }

    /**
     * Order: detach the old concept, load its groups, clear the tools, pick a stage from whether
     * the concept is null, then listen for changes.
     */
    fun bindConcept(concept: Concept?, toolGroups: List<ToolGroup>) {
        currentConcept?.onChangedListener = {}
        currentConcept = concept

        toolGroupsAdapter.toolGroups = toolGroups
        toolGroupsAdapter.selectedToolGroup = null
        toolGroupsAdapter.notifyDataSetChanged()

        // The tools list is emptied here and is filled only by showToolsList.
        toolsAdapter?.concept = concept
        toolsAdapter?.tools = ArrayList()
        toolsAdapter?.selectedTool = null
        toolsAdapter?.notifyDataSetChanged()

        currentConcept?.let {
            // The title shows the concept's label string; setStage(CONCEPTS) sets its own title.
            findViewById<AppCompatTextView>(R.id.bottom_sheet_title).text = context.getString(it.label.labelRes)
            setStage(SheetStage.CONCEPT_TOOLS_GROUPS)
        } ?: run {
            setStage(SheetStage.CONCEPTS)
        }

        currentConcept?.onChangedListener = {
            GlobalScope.launch {
                LoadConceptPreviewCoroutine(it, this@EditTemplateBottomSheet)(this)
            }
        }
        currentConcept?.let {
            // One load runs right away, so the preview shows before any change happens.
            GlobalScope.launch {
                LoadConceptPreviewCoroutine(it, this@EditTemplateBottomSheet)(this)
            }
        }
    }

    fun showToolGroups() {
        setStage(SheetStage.CONCEPT_TOOLS_GROUPS)
    }

    fun showToolsList(tools: List<Tool>) {
        // Tools are set before the stage switch, so the list shows them as soon as toolsAdapter is
        // attached.
        toolsAdapter?.tools = tools
        toolsAdapter?.notifyDataSetChanged()
        setStage(SheetStage.CONCEPT_TOOLS_LIST)
    }

    companion object {
        /**
         * Start position for the group scroll, used again after each restore.
         */
        const val DEFAULT_INDEX = 0
    }
}
