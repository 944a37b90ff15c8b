/*
 * A list cell of type COLOR_PICKER_ITEM that holds a color int and an optional click handler.
 */
package com.syrerex.features.template_edit.data.listitems

import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

class ColorPickerItem(val color: Int, val onClick: (() -> Unit)?): CellItem(CellViewType.COLOR_PICKER_ITEM)
