/*
 * Builds the TemplateSyncManager singleton from the local and remote template data sources. The
 * login, home feed, preferences, share sheet and editor view model factories all request this
 * type, so they receive this one instance.
 */
package com.syrerex.application.di

import app.template.sync.TemplateSyncManager
import template.datasource.LocalTemplateDataSource
import com.syrerex.features.home.data.RemoteTemplateDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeRepositoryFactory : (Scope, DefinitionParameters) -> TemplateSyncManager {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TemplateSyncManager {
        return TemplateSyncManager(
            localTemplateDataSource = scope.get<LocalTemplateDataSource>(),
            remoteTemplateDataSource = scope.get<RemoteTemplateDataSource>(),
        )
    }
}
