/*
 * Passes an updated template to the click handler of the fragment's first category cell whose
 * category id matches the captured category; when no such cell is present, the call does nothing.
 */
package com.syrerex.features.home.ui.templatelist

import com.syrerex.features.home.data.cell.CategoryCell
import com.syrerex.features.home.data.model.RemoteTemplateCategory
import com.syrerex.models.Template

internal class TemplateUpdateLambda(
        private val fragment: TemplateListFragment,
        private val category: RemoteTemplateCategory
) : (Template) -> Unit {
    override fun invoke(updatedTemplate: Template) {
        return fragment
                .items
                .firstOrNull { (it as? CategoryCell)?.category?.id == category.id }
                ?.let { it as? CategoryCell }
                ?.onItemClick
                ?.invoke(updatedTemplate) ?: Unit
    }
}
