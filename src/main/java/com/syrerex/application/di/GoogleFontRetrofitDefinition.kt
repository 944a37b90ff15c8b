package com.syrerex.application.di

import com.syrerex.features.picker_font.data.remote.GoogleFontApi as GoogleFontRetrofitDataSource
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("ClassName")
internal object GoogleFontRetrofitDefinition {
    /**
     * Uses the cached client, so font responses go through the 5 MB disk cache and its
     * CacheInterceptor.
     */
    val instance : Definition<GoogleFontRetrofitDataSource> = {
        Retrofit.Builder()
            .baseUrl("https://www.fonts-backend.example/")
            .addConverterFactory(GsonConverterFactory.create(get()))
            .client(get(named("OkHttpClientCache")))
            .build()
            .create(GoogleFontRetrofitDataSource::class.java)
    }
}
