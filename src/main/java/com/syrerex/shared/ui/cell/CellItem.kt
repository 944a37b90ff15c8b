/*
 * Base for list cells: a fixed view type plus a mutable name and storage reference.
 */
package com.syrerex.shared.ui.cell

import com.google.firebase.storage.StorageReference

open class CellItem(
    val viewType: CellViewType
) : Any() {
    var name: String = javaClass.toString()
    var storageRef: StorageReference? = null
}
