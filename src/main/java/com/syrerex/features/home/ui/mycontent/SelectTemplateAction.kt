package com.syrerex.features.home.ui.mycontent

import com.syrerex.features.home.data.cell.MyContentTemplateItem
import com.syrerex.models.Template

/**
 * Enters selection mode and adds the template's cell. Calling again for the same template leaves
 * the selection unchanged.
 */
internal class SelectTemplateAction(
    private val owner: HomeMyContentFragment,
    private val template: Template
) : () -> Unit {

    override fun invoke() {
        owner.setMode(HomeMyContentFragment.Mode.SELECTION)
        // 1. find the position in templates
        var position: Int = -1
        // Matching is by template id. Cells that are not MyContentTemplateItem never match.
        for ((index, cell) in owner.templates.withIndex()) {
            if ((cell as? MyContentTemplateItem)?.template?.id == template.id) {
                position = index
                break
            }
        }
        // 2. Add to the selected positions, if found and not already in the list
        if (position != -1 && !owner.selectedPositions.contains(position)) {
            owner.selectedPositions.add(position)
        }
        // 3. refresh the selection
        owner.updateSelection()
    }

}
