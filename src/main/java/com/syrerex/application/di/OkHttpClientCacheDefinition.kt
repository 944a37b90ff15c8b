/*
 * Builds the OkHttpClient for cacheable requests: a silenced logging interceptor, request and
 * response interceptors, a network-level cache interceptor, a 5 MB disk cache and 29-second
 * timeouts.
 */
package com.syrerex.application.di

import android.content.Context
import com.shared.network.interceptor.CacheInterceptor
import com.shared.network.interceptor.RequestInterceptor
import com.shared.network.interceptor.ResponseInterceptor
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.core.definition.Definition
import java.util.concurrent.TimeUnit

@Suppress("ClassName")
internal object OkHttpClientCacheDefinition {
    val instance : Definition<OkHttpClient> = {
        OkHttpClient.Builder().apply {
            addInterceptor(HttpLoggingInterceptor().apply {
                // Level NONE keeps the interceptor in the chain but logs nothing.
                level = HttpLoggingInterceptor.Level.NONE
            })
            addInterceptor(RequestInterceptor())
            addInterceptor(ResponseInterceptor())
            // As a network interceptor it runs only on requests that reach the network, seeing
            // responses before the Cache below stores them; get() resolves its argument.
            addNetworkInterceptor(CacheInterceptor(get()))
            // 5 MB disk cache in the app's cache directory
            cache(Cache(get<Context>().cacheDir, 5 * 1024 * 1024.toLong()))
            connectTimeout(29, TimeUnit.SECONDS)
            readTimeout(29, TimeUnit.SECONDS)
            writeTimeout(29, TimeUnit.SECONDS)
        }.build()

    }
}
