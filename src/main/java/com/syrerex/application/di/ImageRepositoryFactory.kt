/*
 * Builds the TemplateRendererManager singleton from an Android Context, the local template source
 * and the concept data source. AppModuleDefinition registers it with single, and the template list
 * view model factory reuses that shared instance.
 */
package com.syrerex.application.di

import android.content.Context
import app.template.sync.TemplateRendererManager
import template.datasource.ConceptDataSource
import template.datasource.LocalTemplateDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ImageRepositoryFactory : (Scope, DefinitionParameters) -> TemplateRendererManager {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TemplateRendererManager {
        return TemplateRendererManager(
            context = scope.get<Context>(),
            localTemplateSource = scope.get<LocalTemplateDataSource>(),
            conceptDataSource = scope.get<ConceptDataSource>(),
        )
    }
}
