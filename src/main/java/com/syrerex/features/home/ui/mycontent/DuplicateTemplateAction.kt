/*
 * Highlights the template, refreshes the view model, then runs duplicateTemplate in a GlobalScope
 * coroutine that invoke does not wait for.
 */
package com.syrerex.features.home.ui.mycontent

import com.syrerex.models.Template
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class DuplicateTemplateAction(private val owner: HomeMyContentFragment, private val template: Template) : () -> Unit {

    override fun invoke() {
        owner.highlightedTemplateId = template.id
        val viewModel = owner.viewModel
        viewModel.refresh()
        GlobalScope.launch { viewModel.duplicateTemplate(template) }
    }

}
