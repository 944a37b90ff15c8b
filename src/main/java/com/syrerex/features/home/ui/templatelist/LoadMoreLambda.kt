/*
 * Invoking it calls loadMore on the fragment's view model.
 */
package com.syrerex.features.home.ui.templatelist

internal class LoadMoreLambda(private val fragment: TemplateListFragment) : () -> Unit {
    override fun invoke() {
        fragment.viewModelOf().loadMore()
    }
}
