package com.syrerex.features.home.ui.mycontent

import androidx.recyclerview.widget.RecyclerView
import com.syrerex.util.ui.dragselect.RangeSelectionListener

class SelectionUpdateListener internal constructor(private val owner: HomeMyContentFragment) : RangeSelectionListener {

    /**
     * Both bounds are inclusive. Example: start=3, end=5, position=1 selects 3, 4 and 5 and
     * removes 1 and 2. With position=8 it removes 6, 7 and 8.
     */
    override fun onRangeSelected(recyclerView: RecyclerView, start: Int, end: Int, position: Int) {
        // 0. add anything from 'start' to 'end' to the selected positions
        for (pos in start..end) {
            if (!owner.selectedPositions.contains(pos)) {
                owner.selectedPositions.add(pos)
            }
        }
        // 1. remove anything that needs to be removed below 'start'
        if (position < start) {
            for (pos in position until start) {
                owner.selectedPositions.remove(pos)
            }
        }
        // 2. remove anything that needs to be removed above 'end'
        if (position > end) {
            for (pos in end + 1..position) {
                owner.selectedPositions.remove(pos)
            }
        }
        // 3. refresh the selection
        owner.updateSelection()
    }

}
