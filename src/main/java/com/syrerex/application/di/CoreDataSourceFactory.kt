/*
 * Builds the FontManager from a Context and a FontDataSource resolved from the Koin scope.
 * AppModuleDefinition registers it with single, so every consumer gets one shared instance.
 */
package com.syrerex.application.di

import android.content.Context
import app.template.sync.FontManager
import template.datasource.FontDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CoreDataSourceFactory : (Scope, DefinitionParameters) -> FontManager {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FontManager {
        return FontManager(
            context = scope.get<Context>(),
            fontDataSource = scope.get<FontDataSource>(),
        )
    }

}
