/*
 * Declares a Koin module that registers Retrofit clients and API interfaces as singletons. Each
 * inline Retrofit builder takes its Gson instance and the OkHttpClient registered under the name
 * "OkHttpClient" from elsewhere in the graph. API interfaces resolve a named Retrofit with get, so
 * those names must match the qualifiers used here.
 */
package com.syrerex.application.di

import com.syrerex.features.help_center.data.RefundApi as RefundRetrofitDataSource
import com.syrerex.features.home.data.TemplateApi as RemoteTemplateRetrofitDataSource
import com.syrerex.features.login.data.UserAuthApi as UserRetrofitDataSource
import com.syrerex.features.picker_font.data.remote.GoogleFontApi
import com.syrerex.features.picker_remote.data.pixabay.PixabayApi
import com.syrerex.features.picker_remote.data.unsplash.UnsplashRetrofitDataSource
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val appModule = module {

    // These are prebuilt definition objects; two are registered under their inferred types.
    single(named("RetrofitArtizans"), definition = SegmentationRetrofitDefinition.instance)
    single(definition = SegmentationApiDefinition.instance)

    single(definition = InteractiveSegmentationApiDefinition.instance)

    single(named("RetrofitPhotoRoom")) {
        Retrofit.Builder()
            .baseUrl("https://api.app-backend.example/")
            .addConverterFactory(GsonConverterFactory.create(get()))
            .client(get(named("OkHttpClient")))
            .build()
    }

    // The template and user APIs share one Retrofit instance and its base URL.
    single { get<Retrofit>(named("RetrofitPhotoRoom")).create(RemoteTemplateRetrofitDataSource::class.java) }

    single { get<Retrofit>(named("RetrofitPhotoRoom")).create(UserRetrofitDataSource::class.java) }

    single(named("RetrofitCloudFunctions")) {
        Retrofit.Builder()
            .baseUrl("https://cloud-functions.example/")
            .addConverterFactory(GsonConverterFactory.create(get()))
            .client(get(named("OkHttpClient")))
            .build()
    }

    // Refund requests use the cloud functions base URL rather than the main backend.
    single { get<Retrofit>(named("RetrofitCloudFunctions")).create(RefundRetrofitDataSource::class.java) }

    // This Retrofit is built inline and never registered, so only the Unsplash interface enters
    // the graph.
    single {
        Retrofit.Builder()
            .baseUrl("https://api.unsplash.com/")
            .addConverterFactory(GsonConverterFactory.create(get()))
            .client(get(named("OkHttpClient")))
            .build()
            .create(UnsplashRetrofitDataSource::class.java)
    }

    // The explicit type argument fixes the type the definition is bound to.
    single<PixabayApi>(definition = PixabayRetrofitDefinition.instance)

    single<GoogleFontApi>(definition = GoogleFontRetrofitDefinition.instance)
}
