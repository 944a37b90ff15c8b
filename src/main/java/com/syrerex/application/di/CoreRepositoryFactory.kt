/*
 * Builds the DataManager singleton from an Android Context, the local file and local template data
 * sources, and the PreferencesStore that StorageClientFactory provides. Each dependency is fetched
 * from the scope when the factory runs.
 */
package com.syrerex.application.di

import android.content.Context
import app.template.sync.DataManager
import template.datasource.LocalFileDataSource
import template.datasource.LocalTemplateDataSource
import app.storage.PreferencesStore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CoreRepositoryFactory : (Scope, DefinitionParameters) -> DataManager {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DataManager {
        // Koin throws at this call if any of the four requested types has no definition in the
        // graph.
        return DataManager(
            context = scope.get<Context>(),
            localFileDataSource = scope.get<LocalFileDataSource>(),
            localTemplateDataSource = scope.get<LocalTemplateDataSource>(),
            sharedPreferencesUtil = scope.get<PreferencesStore>()
        )
    }
}
