package com.syrerex.features.home.data.cell

import android.graphics.Bitmap
import androidx.cardview.widget.CardView
import com.syrerex.models.Template
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

/**
 * Grid item for My Content screen
 *
 * @param template Template data to display
 * @param onBindImage Callback for the "more" icon
 * @param onClick Callback for normal item click
 */
class MyContentTemplateItem(
    val template: Template,
    var selectable: Boolean = false,
    var editable: Boolean = false,
    var locked: Boolean = false,
    var deletable: Boolean = false,
    var visibleProvider: (() -> Boolean)? = null,
    var onBindImage: (() -> Unit)? = null, // the "more" icon (CellAltClickListener): select
    var onClick: ((Boolean, CardView, Bitmap?) -> Unit)? = null, // a tap on the image
    var onLongClick: (() -> Unit)? = null,
) : CellItem(CellViewType.MY_CONTENT_TEMPLATE_ITEM) {
    init {
        // The name depends only on the template id, so changing the selectable, editable, locked
        // or deletable flags never changes it.
        name = "my_content_template_item_cell_${template.id}"
    }
}
