/*
 * Defines a FOOTER cell whose only state is an optional action callback.
 */
package com.syrerex.features.home.data.cell

import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

class FooterCell(
    val onAction: (() -> Unit)?
) : CellItem(CellViewType.FOOTER)
