/*
 * Receives drag-range events and passes the fragment's items and the three indices to the view
 * model's updateSelection.
 */
package app.gallery.picker

import androidx.recyclerview.widget.RecyclerView
import com.syrerex.util.ui.dragselect.RangeSelectionListener

class GalleryScrollListener internal constructor(private val fragment: GalleryPickerFragment) :
    RangeSelectionListener {

    override fun onRangeSelected(
        recyclerView: RecyclerView,
        selectedIndex: Int,
        fromIndex: Int,
        toIndex: Int,
    ) {
        // Ranges are ignored unless the view model is in multi-select mode.
        if (!fragment.viewModel.multiSelect) return
        fragment.viewModel.updateSelection(fragment.items, selectedIndex, fromIndex, toIndex)
    }
}
