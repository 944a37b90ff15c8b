/*
 * Receives a drag selection's inclusive range, ordered from ≤ to, and its anchor position.
 */
package com.syrerex.util.ui.dragselect

import androidx.recyclerview.widget.RecyclerView

interface RangeSelectionListener {
    fun onRangeSelected(
        recyclerView: RecyclerView,
        from: Int,
        to: Int,
        anchor: Int
    )
}
