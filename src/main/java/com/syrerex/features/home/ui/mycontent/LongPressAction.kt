/*
 * In DEFAULT mode, builds a TemplateActionsBottomSheet wired with duplicate, batch-mode, share and
 * delete actions for this template and shows it. In any other mode the long press is ignored.
 */
package com.syrerex.features.home.ui.mycontent

import androidx.lifecycle.lifecycleScope
import com.syrerex.models.Template

internal class LongPressAction(
    private val owner: HomeMyContentFragment,
    private val template: Template
) : () -> Unit {

    override fun invoke() {
        if (owner.mode == HomeMyContentFragment.Mode.DEFAULT) {
            // shows the bottom sheet with the template actions
            val sheet = TemplateActionsBottomSheet()
            sheet.duplicateCallback = DuplicateTemplateAction(owner, template)
            sheet.batchModeCallback = BatchModeAction(owner, template)
            sheet.shareCallback = ShareTemplateAction(owner, template)
            sheet.deleteCallback = DeleteTemplateAction(owner, template)
            // launchWhenStarted holds the show call until the fragment is at least STARTED.
            owner.lifecycleScope.launchWhenStarted { sheet.show(owner.childFragmentManager, "template_actions_bottom_sheet_fragment") }
        }
    }

}
