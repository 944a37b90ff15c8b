/*
 * Wraps one template as a TEMPLATE_ITEM cell with image-binding and selection callbacks;
 * onItemClick is set after construction.
 */
package com.syrerex.features.home.data.cell

import android.graphics.Bitmap
import androidx.cardview.widget.CardView
import com.syrerex.models.Template
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

class TemplateItem(
    var template: Template,
    val onBindImage: ((Template, CardView, Bitmap) -> Unit)?,
    val onSelectionChange: ((Template, Boolean) -> Unit)?,
    val selected: Boolean,
) : CellItem(CellViewType.TEMPLATE_ITEM) {
    var onItemClick: ((item: Template) -> Unit)? = null

    init {
        // Built once from id and selected flag, so assigning a new template later leaves the name
        // unchanged.
        name = "template_cell_${template.id}_$selected"
    }
}
