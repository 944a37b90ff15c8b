/*
 * Shows a list of tools in a RecyclerView and draws each row as a live filter preview, a rounded
 * numeric value, a color swatch or an icon, depending on its action. Replacing the tool list
 * clears the selection and redraws every row, while selectTool refreshes only the previously and
 * the newly selected row. A click first clears the selection and then hands the position and tool
 * to the callback, so the caller decides what becomes selected. Each holder cancels its pending
 * preview job on every bind, so a reused row never gets an older row's preview.
 */
package com.syrerex.features.template_edit.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.imageutil.inflateView
import app.imageutil.loadImage
import app.imageutil.setTint
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.app.model.Tool
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.concept.Concept
import kotlinx.android.synthetic.main.view_tool_group_item.view.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class ToolAdapter(private val onToolSelected: (Int, Tool) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var tools: List<Tool> =
        listOf()
        set(value) {
            field = value
            // The selection is dropped before the full refresh, so no row is drawn as selected for
            // a tool from the old list.
            selectTool(null)
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = tools.size

    /**
     * Compared with list items by equality; the matching row is drawn with the primary color and
     * bold title.
     */
    var selectedTool: Tool? = null
    /**
     * Handed to every bind for preview loading; assigning it alone does not redraw any row.
     */
    var concept: Concept? = null

    /**
     * The old index is looked up before selectedTool changes, since afterwards it would find the
     * new tool; moving from row 2 to row 5 notifies just rows 2 and 5.
     */
    fun selectTool(tool: Tool?) {
        val previousIndex = tools.indexOfFirst {
            it == selectedTool
        }
        selectedTool = tool
        val newIndex = tools.indexOfFirst {
            it == tool
        }
        notifyItemChanged(previousIndex)
        notifyItemChanged(newIndex)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ToolGroupViewHolder).apply {
            val element = tools[position]
            bind(element, element == selectedTool, tools.size, concept)
            // Position is captured at bind time, and the selection is cleared before the callback,
            // so after a click the selection depends on what the callback does.
            itemView.setOnClickListener {
                selectTool(null)
                onToolSelected(position, element)
            }
        }
    }

    /**
     * The constructor receives the parent and inflates the tool item layout into it to make the
     * item view.
     */
    class ToolGroupViewHolder(itemView: ViewGroup) :
        RecyclerView.ViewHolder(itemView.inflateView(R.layout.view_tool_group_item)) {

        /**
         * The coroutine loading this row's preview, kept so the next bind can cancel it.
         */
        private var previewJob: Job? = null

        fun bind(element: Tool, isSelected: Boolean, count: Int, concept: Concept?) {
            itemView.apply {
                // Cancelling first stops a slow preview from an earlier bind landing on this
                // recycled row.
                previewJob?.cancel()
                previewJob = null
                // Every optional part starts hidden so nothing from the previously bound tool
                // stays visible; the branches below show only what they need.
                tool_group_item_preview.visibility = View.GONE
                tool_group_item_value.visibility = View.GONE
                tool_group_item_icon.visibility = View.GONE
                tool_group_item_color_card_view.visibility = View.GONE
                tool_group_item_pro_logo.visibility = if (element.action.selected) View.VISIBLE else View.GONE
                val action = element.action
                // Enabled slider filters show an async preview, disabled sliders show their value,
                // color picker filters show a tinted swatch, and every other action shows an icon.
                if (action is FilterAction && action.type == FilterAction.InputControl.SLIDER) {
                    if (action.enabled) {
                        // MainScope runs on the main dispatcher, so loadImage updates the view on
                        // the main thread; the preview view is made visible at once, and a null
                        // preview leaves it without a new image.
                        previewJob = MainScope().launch {
                            action.getPreview(concept)?.let {
                                tool_group_item_preview.loadImage(
                                    it,
                                    isFullscreen = true
                                )
                            }
                        }
                        tool_group_item_preview.visibility = View.VISIBLE
                        tool_group_item_value.text = ""
                        tool_group_item_value.visibility = View.GONE
                    } else {
                        tool_group_item_value.visibility = View.VISIBLE
                        // Rounded to the nearest whole number, so a current value of 12.6 shows as
                        // 13.
                        tool_group_item_value.text = "${action.getCurrentValue().roundToInt()}"
                        tool_group_item_value.setTextColor(
                            if (isSelected) {
                                context.getColor(R.color.colorPrimary)
                            } else {
                                Color.BLACK
                            }
                        )
                    }
                } else if (action is FilterAction && action.type == FilterAction.InputControl.COLOR_PICKER) {
                    // The current value is converted with toInt and used directly as the swatch
                    // tint color.
                    tool_group_item_color.setTint(action.getCurrentValue().toInt())
                    tool_group_item_color_card_view.visibility = View.VISIBLE
                } else {
                    tool_group_item_icon.apply {
                        visibility = View.VISIBLE
                        // Removes a tint left by an earlier bind, since only selected icon rows
                        // set one.
                        clearColorFilter()
                        // A ready bitmap takes precedence over the icon resource, is stretched to
                        // fill the view and is never tinted.
                        if (action.preview != null) {
                            setImageBitmap(action.preview)
                            scaleType = ImageView.ScaleType.FIT_XY
                        } else {
                            setImageResource(action.iconRes)
                            if (isSelected) {
                                setTint(context.getColor(R.color.colorPrimary))
                            }
                        }
                    }
                }

                tool_group_item_title.apply {
                    // A non-empty custom name overrides the tool's string resource name.
                    if (action.customDisplayName.isNotEmpty()) {
                        text = action.customDisplayName
                    } else {
                        setText(element.name)
                    }
                    setTextAppearance(if (isSelected) R.style.AppTheme_Text_Small_Bold else R.style.AppTheme_Text_Small)
                    setTextColor(
                        if (isSelected) context.getColor(R.color.colorPrimary) else Color.BLACK
                    )
                }
                tool_group_item_container.apply {
                    // With 4 tools, rows 0 to 3 get start, center, center and end backgrounds; a
                    // single tool sits at 0 and gets the start shape.
                    when (adapterPosition) {
                        0 -> {
                            setBackgroundResource(R.drawable.tool_item_background_start)
                        }
                        in count - 1..Int.MAX_VALUE -> {
                            setBackgroundResource(R.drawable.tool_item_background_end)
                        }
                        else -> {
                            setBackgroundResource(R.drawable.tool_item_background_center)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ToolGroupViewHolder(parent)
    }

    /**
     * Payloads are ignored and the row is fully rebound, just as in the two-argument form, so
     * every notifyItemChanged redraws the whole row.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        (holder as ToolGroupViewHolder).apply {
            val element = tools[position]
            bind(element, element == selectedTool, tools.size, concept)
            itemView.setOnClickListener {
                selectTool(null)
                onToolSelected(position, element)
            }
        }
    }
}
