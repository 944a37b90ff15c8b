/*
 * Base holder through which CoreAdapter binds cells and forwards attach/detach events; each hook
 * does nothing unless a subclass overrides it.
 */
package com.syrerex.shared.ui.cell

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class CellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    open fun bind(cell: CellItem) {
        // NO-OP
    }

    open fun bindPayloads(cell: CellItem, payloads: MutableList<Any>) {
        // NO-OP
    }

    open fun onAttached() {}
    open fun onDetached() {}
}
