/*
 * Creates a MyContentViewModel from the preferences store, the local template data source and the
 * template sync manager.
 */
package com.syrerex.application.di

import app.storage.PreferencesStore
import template.datasource.LocalTemplateDataSource
import app.template.sync.TemplateSyncManager
import com.syrerex.features.home.ui.mycontent.MyContentViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object HomeFeedViewModelFactory : (Scope, DefinitionParameters) -> MyContentViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MyContentViewModel {
        // PreferencesStore and TemplateSyncManager come from the singles that StorageClientFactory
        // and HomeRepositoryFactory register, so the state they hold is shared with other screens.
        return MyContentViewModel(
            sharedPreferences = scope.get<PreferencesStore>(),
            localTemplateDataSource = scope.get<LocalTemplateDataSource>(),
            templateSyncManager = scope.get<TemplateSyncManager>(),
        )
    }
}
