/*
 * Registers data-layer objects in a Koin module. Each `single` builds its instance lazily on first
 * request and returns that same instance to every later request. Arguments written as get() are
 * resolved by type, and androidContext() reads the Context set when Koin starts, which must be set
 * before any of these is first resolved.
 */
package com.syrerex.application.di

import template.datasource.LocalTemplateDataSource
import template.datasource.LocalFileDataSource
import template.datasource.EmptyHolder
import template.datasource.FirebaseStorageDataSource
import template.datasource.RemoteFileDataSource
import template.datasource.ConceptDataSource
import template.datasource.SegmentationDataSource
import template.datasource.FontDataSource
import com.syrerex.features.picker_remote.data.RemoteImageDataSource
import com.syrerex.features.picker_remote.data.unsplash.UnsplashDataSource
import com.syrerex.features.picker_remote.data.pixabay.PixabayDataSource
import com.syrerex.features.home.data.RemoteTemplateDataSource
import com.syrerex.features.help_center.data.HelpVideoDataSource
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Provides the app's data sources as singletons.
 */
val dataModule = module {
    // The five get() calls are matched by parameter type, so each type must be declared in a
    // loaded module, or creation fails when this is first requested.
    single { LocalTemplateDataSource(androidContext(), get(), get(), get(), get(), get()) }

    single<RemoteImageDataSource> { RemoteImageDataSource(get()) }

    single<RemoteTemplateDataSource> { RemoteTemplateDataSource(androidContext(), get(), get(), get(), get()) }

    single<UnsplashDataSource> { UnsplashDataSource(get()) }

    single<PixabayDataSource> { PixabayDataSource(get()) }

    single { LocalFileDataSource(androidContext()) }

    single { EmptyHolder() }

    single { RemoteFileDataSource() }

    single { FirebaseStorageDataSource(androidContext()) }

    single { ConceptDataSource(androidContext(), get()) }

    // The definition is a function value defined elsewhere; Koin still calls it only once.
    single(definition = TemplateEditServiceFactory)

    single { FontDataSource(androidContext(), get()) }

    single { HelpVideoDataSource(androidContext(), get()) }
}
