package com.syrerex.features.template_edit.data.listitems

import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

/**
 * Template size option; badge is optional and enabled starts false unless passed.
 */
class TemplateSizeItem(val title: String, val width: Int, val height: Int, val selected: Boolean = false, val badge: Int? = null, onClick: (() -> Unit)? = null, var enabled: Boolean = false): CellItem(CellViewType.TEMPLATE_SIZE) {

    // Starts with the handler passed in and may be reassigned later through the setter
    var onClick: (() -> Unit)? = onClick

}
