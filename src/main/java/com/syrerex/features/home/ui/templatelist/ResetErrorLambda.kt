/*
 * Invoking it calls the fragment's onTemplateCreated with null as its argument.
 */
package com.syrerex.features.home.ui.templatelist

internal class ResetErrorLambda(private val fragment: TemplateListFragment) : () -> Unit {
    override fun invoke() {
        fragment.onTemplateCreated(null)
    }
}
