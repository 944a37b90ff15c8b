/*
 * Creates a LoginViewModel from an Android Context, the UserAuthApi and the shared
 * TemplateSyncManager.
 */
package com.syrerex.application.di

import android.content.Context
import app.template.sync.TemplateSyncManager
import com.syrerex.features.login.data.UserAuthApi
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginViewModelFactory :
    (Scope, DefinitionParameters) -> com.syrerex.features.login.ui.LoginViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): com.syrerex.features.login.ui.LoginViewModel {
        // The positional order here is Context, UserAuthApi, TemplateSyncManager, and it must
        // match the view model's constructor.
        return com.syrerex.features.login.ui.LoginViewModel(
            scope.get<Context>(),
            scope.get<UserAuthApi>(),
            scope.get<TemplateSyncManager>()
        )
    }
}
