/*
 * Creates the PreferencesStore singleton from the Android Context in the scope. Several other
 * factories request it and share this one store.
 */
package com.syrerex.application.di

import android.content.Context
import app.storage.PreferencesStore
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StorageClientFactory : (Scope, DefinitionParameters) -> PreferencesStore {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PreferencesStore =
        PreferencesStore(context = scope.get<Context>())
}
