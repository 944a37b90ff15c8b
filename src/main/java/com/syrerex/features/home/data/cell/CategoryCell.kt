/*
 * Wraps a remote template category as a CATEGORY cell with its callbacks; onItemClick is set after
 * construction, not passed in.
 */
package com.syrerex.features.home.data.cell

import android.graphics.Bitmap
import androidx.cardview.widget.CardView
import com.syrerex.features.home.data.model.RemoteTemplateCategory
import com.syrerex.models.Template
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

class CategoryCell(
    val category: RemoteTemplateCategory,
    isLoading: Boolean,
    val onBindImage: ((Template, CardView, Bitmap) -> Unit)?,
    val onSelectionChange: ((Template, Boolean) -> Unit)?,
    val selected: Boolean,
) : CellItem(CellViewType.CATEGORY) {
    var onItemClick: ((item: Template) -> Unit)? = null

    init {
        // The name joins display name, template count and selected flag, so changing any of these
        // gives a different name.
        name = "category_cell_${category.displayName}_${category.templates.size}_$selected"
    }
}
