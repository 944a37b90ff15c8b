/*
 * Registers six singleton definitions on the Koin module it is applied to, so each object is built
 * once and shared by every later lookup.
 */
package com.syrerex.application.di

import org.koin.core.module.Module

internal object AppModuleDefinition : (org.koin.core.module.Module) -> Unit {
    override fun invoke(module: Module) {
        module.apply {
            // Listing order does not set creation order, because Koin builds a single when it is
            // first requested.
            single(definition = CoreRepositoryFactory)
            single(definition = CoreDataSourceFactory)
            single(definition = HomeRepositoryFactory)
            single(definition = ImageRepositoryFactory)
            single(definition = StorageClientFactory)
            single(definition = GenericStorageFactory)
        }
    }
}
