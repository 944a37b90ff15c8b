/*
 * Builds a RemoteImageViewModel from three image sources: a general remote source plus the
 * Unsplash and Pixabay sources. Each is resolved from the scope by its fully qualified type.
 */
package com.syrerex.application.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PickerRemoteViewModelFactory :
    (Scope, DefinitionParameters) -> app.picker.remote.RemoteImageViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): app.picker.remote.RemoteImageViewModel {
        // The arguments are positional, so their order must track the constructor: the general
        // remote source, then Unsplash, then Pixabay.
        return app.picker.remote.RemoteImageViewModel(
            scope.get<com.syrerex.features.picker_remote.data.RemoteImageDataSource>(),
            scope.get<com.syrerex.features.picker_remote.data.unsplash.UnsplashDataSource>(),
            scope.get<com.syrerex.features.picker_remote.data.pixabay.PixabayDataSource>()
        )
    }
}
