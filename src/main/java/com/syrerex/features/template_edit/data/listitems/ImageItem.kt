package com.syrerex.features.template_edit.data.listitems

import android.net.Uri
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CellViewType

/**
 * Batch-mode cell for one image; checked, selectable and visible can change after creation.
 */
class ImageItem(val imageUri: Uri,
                var checked: Boolean = false,
                var loading: Boolean = false,
                selectable: Boolean = false,
                visible: Boolean = false,
                subtitle: String? = null,
                title: String? = null,
                caption: String? = null,
                val onClick: (() -> Unit)? ): CellItem(CellViewType.BATCH_MODE_ITEM) {

    /**
     * These keep the passed values, like the texts below.
     */
    var selectable: Boolean = selectable
    var visible: Boolean = visible
    // Texts start with the passed values and can be changed later through their setters
    var subtitle: String? = subtitle
    var title: String? = title
    var caption: String? = caption

}
