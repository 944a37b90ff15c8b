/*
 * Creates a ShareBottomSheetViewModel whose single dependency is resolved from the Koin scope.
 */
package com.syrerex.application.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TemplateEditSessionViewModelFactory :
    (Scope, DefinitionParameters) -> com.syrerex.features.template_edit.ui.ShareBottomSheetViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): com.syrerex.features.template_edit.ui.ShareBottomSheetViewModel {
        return com.syrerex.features.template_edit.ui.ShareBottomSheetViewModel(
            templateSyncManager = scope.get(),
        )
    }
}
