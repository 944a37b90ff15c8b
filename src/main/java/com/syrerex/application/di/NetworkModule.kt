/*
 * Registers lazily created singletons for one Gson and two OkHttpClients; Retrofit definitions
 * pick a client by these qualifier names.
 */
package com.syrerex.application.di

import com.google.gson.GsonBuilder
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/*
    Network module
 */
val networkModule: Module = module(createdAtStart = false) {

    single {
        GsonBuilder().create()
    }

    single(named("OkHttpClient")) {
        // Passes the Koin scope and parameters through, so the definition's own get() calls
        // resolve here.
        OkHttpClientDefinition.instance(this, it)
    }

    single(named("OkHttpClientCache")) {
        OkHttpClientCacheDefinition.instance(this, it)
    }
}
