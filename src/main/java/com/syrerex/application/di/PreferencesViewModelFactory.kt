/*
 * Creates a PreferencesViewModel from the DataManager, the preferences store, the local template
 * data source and the template sync manager.
 */
package com.syrerex.application.di

import app.template.sync.DataManager
import app.storage.PreferencesStore
import template.datasource.LocalTemplateDataSource
import app.template.sync.TemplateSyncManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PreferencesViewModelFactory :
    (Scope, DefinitionParameters) -> com.syrerex.features.preferences.ui.PreferencesViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): com.syrerex.features.preferences.ui.PreferencesViewModel {
        // DataManager, PreferencesStore and TemplateSyncManager resolve to the singles from
        // CoreRepositoryFactory, StorageClientFactory and HomeRepositoryFactory. Changes made
        // through this view model therefore act on the same instances other screens hold.
        return com.syrerex.features.preferences.ui.PreferencesViewModel(
            scope.get<DataManager>(),
            scope.get<PreferencesStore>(),
            scope.get<LocalTemplateDataSource>(),
            scope.get<TemplateSyncManager>(),
        )
    }
}
