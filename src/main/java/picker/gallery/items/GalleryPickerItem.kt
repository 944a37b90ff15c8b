package picker.gallery.items

import android.net.Uri
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

/**
 * One image of the device gallery. The callbacks are set by GalleryPickerViewModel: whether the
 * selection marker shows, whether the image is selected, its 1-based selection label, and what a
 * tap (false) or a long press (true) does.
 */
class GalleryPickerItem(val contentUri: Uri) : CellItem(CellViewType.GALLERY_PICKER_ITEM) {

    init {
        name = "gallery_picker_item_$contentUri"
    }

    var visibleCallback: (() -> Boolean)? = null
    var enabledCallback: (() -> Boolean)? = null
    var labelProvider: (() -> String)? = null
    var onResult: ((Boolean) -> Unit)? = null
}
