/*
 * Binds a template category row: it sets the localized title, wraps each of the category's
 * templates in a TemplateItem and shows them in a horizontal nested list. Each item shares the
 * cell's selection callback, selected value and storage reference, and image binding is routed
 * back through cell.onBindImage. Finally it installs cell.onItemClick so other code can trigger
 * the item whose template id matches.
 */
package com.syrerex.features.home.ui.view

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.cell.CategoryCell
import com.syrerex.features.home.data.cell.TemplateItem
import com.syrerex.models.Template
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder
import com.syrerex.shared.ui.cell.CoreAdapter
import android.view.View

class TemplateCategoryViewHolder constructor(itemView: View): CellViewHolder(itemView) {

    override fun bind(cell: CellItem) {
        when (cell) {
            is CategoryCell -> {
                itemView.findViewById<AppCompatTextView>(R.id.home_template_category_title).text = cell.category.getLocalizedName()

                val cellItemList = arrayListOf<CellItem>()
                cellItemList += cell.category.templates.map {
                    // The wrapper reads cell.onBindImage at call time, so a later replacement is
                    // used and a null handler does nothing.
                    val templateItem =  TemplateItem(
                        it,
                        onBindImage = { selectedTemplate, cardView, requestThumbnail ->
                            cell.onBindImage?.invoke(selectedTemplate, cardView, requestThumbnail)
                        },
                        cell.onSelectionChange,
                        cell.selected
                    );
                    templateItem.storageRef = cell.storageRef

                    return@map templateItem;
                }

                // A new adapter and layout manager are created on every bind, replacing the
                // previous list contents.
                val adapter = CoreAdapter(itemView.context, cellItemList)

                itemView.findViewById<RecyclerView>(R.id.home_template_category_template_list).apply {
                    // Create a new linear layout manager oriented horizontally
                    layoutManager = LinearLayoutManager(context).apply {
                        orientation = LinearLayoutManager.HORIZONTAL
                    }

                    // Assign the adapter to the list
                    this.adapter = adapter

                    setHasFixedSize(true)
                }

                // Finds the first item whose template id matches and calls its onItemClick with
                // the passed template; no match or a null handler means nothing happens.
                cell.onItemClick = { template ->
                    cellItemList.find {
                        (it as? TemplateItem)?.template?.id == template.id
                    }?.let{
                        (it as? TemplateItem)?.onItemClick?.also {
                            it(template)
                        }
                    }
                }
            }
        }
    }
}
