package com.syrerex.application.di

import com.syrerex.features.picker_remote.data.pixabay.PixabayApi as PixabayRetrofitDataSource
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("ClassName")
internal object PixabayRetrofitDefinition {
    /**
     * Uses the uncached client. Retrofit rejects a base URL without a trailing slash, and relative
     * paths resolve against it.
     */
    val instance : Definition<PixabayRetrofitDataSource> = {
        Retrofit.Builder()
            .baseUrl("https://pixabay.com/")
            .addConverterFactory(GsonConverterFactory.create(get()))
            .client(get(named("OkHttpClient")))
            .build()
            .create(PixabayRetrofitDataSource::class.java)
    }
}
