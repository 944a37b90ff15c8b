/*
 * Creates a HomeViewModel whose only dependency is the LocalTemplateDataSource from the scope. The
 * scope supplies that dependency when the factory runs, and the definition parameters are ignored.
 */
package com.syrerex.application.di

import template.datasource.LocalTemplateDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeScreenViewModelFactory :
    (Scope, DefinitionParameters) -> com.syrerex.features.home.ui.HomeViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): com.syrerex.features.home.ui.HomeViewModel {
        return com.syrerex.features.home.ui.HomeViewModel(
            localTemplateDataSource = scope.get<LocalTemplateDataSource>()
        )
    }
}
