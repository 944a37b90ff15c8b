/*
 * Creates a TemplateListViewModel wired to the remote template data source and the
 * TemplateRendererManager, both looked up in the Koin scope.
 */
package com.syrerex.application.di

import app.template.sync.TemplateRendererManager
import com.syrerex.features.home.data.RemoteTemplateDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeDetailViewModelFactory :
    (Scope, DefinitionParameters) -> com.syrerex.features.home.ui.templatelist.TemplateListViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): com.syrerex.features.home.ui.templatelist.TemplateListViewModel {
        // TemplateRendererManager is registered as a single through ImageRepositoryFactory, so
        // this view model works on the same renderer instance as any other consumer of that type.
        return com.syrerex.features.home.ui.templatelist.TemplateListViewModel(
            remoteTemplateDataSource = scope.get<RemoteTemplateDataSource>(),
            templateRendererManager = scope.get<TemplateRendererManager>()
        )
    }
}
