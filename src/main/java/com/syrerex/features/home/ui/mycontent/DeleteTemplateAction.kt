/*
 * Forwards the template straight to the view model's deleteTemplate, with no confirmation step
 * here.
 */
package com.syrerex.features.home.ui.mycontent

import com.syrerex.models.Template

internal class DeleteTemplateAction(private val owner: HomeMyContentFragment, private val template: Template) : () -> Unit {

    override fun invoke() {
        owner.viewModel.deleteTemplate(template)
    }

}
