/*
 * Builds the uncached OkHttpClient, with the same silenced logging, request and response
 * interceptors and 29-second timeouts as the cached client, but with no cache interceptor and no
 * disk cache.
 */
package com.syrerex.application.di

import com.shared.network.interceptor.RequestInterceptor
import com.shared.network.interceptor.ResponseInterceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.definition.Definition
import java.util.concurrent.TimeUnit

@Suppress("ClassName")
internal object OkHttpClientDefinition {

    val instance : Definition<OkHttpClient> = {
        OkHttpClient.Builder().apply {
            addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            })
            addInterceptor(RequestInterceptor())
            addInterceptor(ResponseInterceptor())
            // With no cache set, OkHttp stores no responses and serves none from an HTTP cache.
            cache(null)
            connectTimeout(29, TimeUnit.SECONDS)
            readTimeout(29, TimeUnit.SECONDS)
            writeTimeout(29, TimeUnit.SECONDS)
        }.build()
    }
}
