/*
 * Creates an UpSellViewModel with no dependencies. The scope and definition parameters are
 * accepted only to fit the factory function type.
 */
package com.syrerex.application.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UpsellViewModelFactory :
    (Scope, DefinitionParameters) -> com.syrerex.features.upsell.ui.UpSellViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): com.syrerex.features.upsell.ui.UpSellViewModel {
        return com.syrerex.features.upsell.ui.UpSellViewModel()
    }
}
