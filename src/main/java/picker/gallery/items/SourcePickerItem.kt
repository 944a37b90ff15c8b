package picker.gallery.items

import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

/**
 * A cell that opens an outside source (the camera or the system picker); onClick is set by the
 * gallery tab.
 */
class SourcePickerItem(val type: ExternalSourceType) : CellItem(CellViewType.GALLERY_EXTERNAL_PICKER_ITEM) {

    init {
        name = "source_picker_item_$type"
    }

    var onClick: (() -> Unit)? = null
}
