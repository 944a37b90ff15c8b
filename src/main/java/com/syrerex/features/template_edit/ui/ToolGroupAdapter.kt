/*
 * Shows the tool groups as a list in which the selected group's icon and title turn
 * primary-colored and its title bold. Clicking a selectable group makes it the selection, clicking
 * one that isn't selectable clears the selection, and in both cases the group is then passed to
 * the callback. A selection change refreshes only the old and new rows, while replacing the list
 * redraws every row and leaves the selection untouched.
 */
package com.syrerex.features.template_edit.ui

import android.graphics.Color
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.imageutil.inflateView
import app.imageutil.setTint
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.app.model.ToolGroup
import kotlinx.android.synthetic.main.view_tool_group_item.view.*

class ToolGroupAdapter(private val onToolGroupSelected: (ToolGroup) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var toolGroups: List<ToolGroup> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = toolGroups.size

    var selectedToolGroup: ToolGroup? = null

    // The old index is read before the selection is overwritten, so both the row losing and the
    // row gaining the highlight are redrawn.
    fun selectToolGroup(toolGroup: ToolGroup?) {
        val previousIndex = toolGroups.indexOfFirst {
            it == selectedToolGroup
        }
        selectedToolGroup = toolGroup
        val newIndex = toolGroups.indexOfFirst {
            it == toolGroup
        }
        notifyItemChanged(previousIndex)
        notifyItemChanged(newIndex)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ToolGroupViewHolder).apply {
            val element = toolGroups[position]
            // Matched by equality, so an equal group in a newly assigned list stays highlighted.
            val isSelected = selectedToolGroup == element
            itemView.apply {
                tool_group_item_title.apply {
                    setTextAppearance(if (isSelected) R.style.AppTheme_Text_Small_Bold else R.style.AppTheme_Text_Small)
                    setTextColor(if (isSelected) context.getColor(R.color.colorPrimary) else Color.BLACK)
                }
                tool_group_item_icon.apply {
                    setImageResource(element.icon)
                    // Every bind sets a tint, black or primary, so a reused row never keeps the
                    // previous row's color.
                    setTint(if (isSelected) context.getColor(R.color.colorPrimary) else Color.BLACK)
                }
                tool_group_item_title.text = context.getString(element.name)
            }
            holder.itemView.setOnClickListener {
                if (element.isSelectable) selectToolGroup(element) else selectToolGroup(null)
                onToolGroupSelected(element)
            }
        }
    }

    // Reuses the tool item layout and takes the parent as its constructor argument.
    class ToolGroupViewHolder(itemView: ViewGroup) :
        RecyclerView.ViewHolder(itemView.inflateView(R.layout.view_tool_group_item))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ToolGroupViewHolder(parent)
    }
}
