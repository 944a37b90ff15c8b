/*
 * Builds a HelpCenterViewModel from a HelpVideoDataSource and a RefundApi, both resolved from the
 * scope.
 */
package com.syrerex.application.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HelpCenterViewModelFactory :
    (Scope, DefinitionParameters) -> com.syrerex.features.help_center.ui.HelpCenterViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): com.syrerex.features.help_center.ui.HelpCenterViewModel {
        // The arguments are positional, so they must follow the constructor's parameter order. The
        // definition parameters are not used.
        return com.syrerex.features.help_center.ui.HelpCenterViewModel(
            scope.get<com.syrerex.features.help_center.data.HelpVideoDataSource>(),
            scope.get<com.syrerex.features.help_center.data.RefundApi>()
        )
    }
}
