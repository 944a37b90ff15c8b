/*
 * Builds a Retrofit for the segmentation backend with the shared Gson and the uncached
 * OkHttpClient, returning Retrofit itself so that services are created from it later.
 */
package com.syrerex.application.di

import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("ClassName")
internal object SegmentationRetrofitDefinition {
    val instance : Definition<Retrofit> = {
        Retrofit.Builder()
            .baseUrl("https://api.segmentation.example/")
            .addConverterFactory(GsonConverterFactory.create(get()))
            .client(get(named("OkHttpClient")))
            .build()
    }
}
