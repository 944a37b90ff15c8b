/*
 * Binds a footer cell by attaching a CellClickListener built from that cell to the footer button;
 * cells of any other type are ignored and leave the button's listener as it was.
 */
package com.syrerex.features.home.ui.view

import android.view.View
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.cell.FooterCell
import com.syrerex.shared.ui.PhotoRoomButton
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewHolder

class FooterViewHolder constructor(itemView: View): CellViewHolder(itemView) {

    override fun bind(cell: CellItem) {
        when (cell) {
            is FooterCell -> {
                itemView.findViewById<PhotoRoomButton>(R.id.home_template_list_footer_button)
                    .setOnClickListener(CellClickListener(cell))
            }
        }
    }
}
