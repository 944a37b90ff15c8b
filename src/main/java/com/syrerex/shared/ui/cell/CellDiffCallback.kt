/*
 * Tells RecyclerView's DiffUtil how an old and a new cell list differ. areItemsTheSame decides
 * whether two positions hold the same cell, by name or, for template items, also through
 * TemplateSyncManager's id mapping. areContentsTheSame, asked only for pairs judged the same,
 * decides whether the cell needs rebinding, and getChangePayload then hands over both cells
 * wrapped in a CellChangePayload.
 */
package com.syrerex.shared.ui.cell

import androidx.recyclerview.widget.DiffUtil
import app.template.sync.TemplateSyncManager
import com.syrerex.features.home.data.cell.MyContentTemplateItem

class CellDiffCallback(
    private val oldCells: List<CellItem>,
    private val newCells: List<CellItem>,
) : DiffUtil.Callback() {
    override fun getNewListSize(): Int {
        return newCells.size
    }

    override fun getOldListSize(): Int {
        return oldCells.size
    }

    /**
     * Font cells compare only their selection state. Template items compare timestamps, local
     * state and the four flags. Every other cell, or a pair whose new cell has a different type,
     * falls back to equals.
     */
    override fun areContentsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Boolean {
        if (oldCells[oldItemPosition] is com.syrerex.features.picker_font.data.cell.FontCell) {
            val oldFontCell = oldCells[oldItemPosition] as? com.syrerex.features.picker_font.data.cell.FontCell
            if (oldFontCell != null) {
                val newFontCell = newCells[newItemPosition] as? com.syrerex.features.picker_font.data.cell.FontCell
                if (newFontCell != null) {
                    // Only isFavorite is compared, so a font cell differing in any other field
                    // still counts as unchanged.
                    return oldFontCell.isFavorite == newFontCell.isFavorite
                }
            }
        } else if (oldCells[oldItemPosition] is MyContentTemplateItem) {
            val oldMyContentCell = oldCells[oldItemPosition] as? MyContentTemplateItem
            if (oldMyContentCell != null) {
                val newMyContentCell = newCells[newItemPosition] as? MyContentTemplateItem
                if (newMyContentCell != null) {
                    // True only when all seven fields are equal; any single difference means a
                    // rebind.
                    return !(
                        oldMyContentCell.template.updatedAt != newMyContentCell.template.updatedAt ||
                            oldMyContentCell.template.localUpdatedAt != newMyContentCell.template.localUpdatedAt ||
                            oldMyContentCell.template.localState != newMyContentCell.template.localState ||
                            oldMyContentCell.selectable != newMyContentCell.selectable ||
                            oldMyContentCell.locked != newMyContentCell.locked ||
                            oldMyContentCell.deletable != newMyContentCell.deletable ||
                            oldMyContentCell.editable != newMyContentCell.editable
                        )
                }
            }
        }
        // Also reached when the old cell is a font or template cell but the new one is a different
        // type.
        return oldCells[oldItemPosition] == newCells[newItemPosition]
    }

    override fun areItemsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Boolean {
        if (oldCells[oldItemPosition] is MyContentTemplateItem) {
            val oldMyContentCell = oldCells[oldItemPosition] as? MyContentTemplateItem
            if (oldMyContentCell != null) {
                val newMyContentCell = newCells[newItemPosition] as? MyContentTemplateItem
                if (newMyContentCell != null) {
                    val oldMyContentCellMappedId = oldMyContentCell.template.id
                    // Only the new id is looked up; a missing entry gives null, which can equal
                    // the old id only if that is null too.
                    val newItemMappedId = TemplateSyncManager.idMapping[newMyContentCell.template.id]

                    // Either test suffices: same name, or the new id mapping to the old id.
                    return oldMyContentCell.name == newMyContentCell.name ||
                        oldMyContentCellMappedId == newItemMappedId
                }
            }
        }
        // Cells that never set name keep the default class string, so any two such cells of one
        // class match here.
        return oldCells[oldItemPosition].name == newCells[newItemPosition].name
    }

    override fun getChangePayload(
        oldItemPosition: Int,
        newItemPosition: Int,
    ): Any {
        // getOrNull turns an out-of-range position into null rather than throwing.
        return CellChangePayload(oldCells.getOrNull(oldItemPosition), newCells.getOrNull(newItemPosition))
    }

    inner class CellChangePayload(oldCell: CellItem?, newCell: CellItem?)
}
