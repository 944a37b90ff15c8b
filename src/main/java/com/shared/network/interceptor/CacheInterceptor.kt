package com.shared.network.interceptor

import android.content.Context
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * A network interceptor of the cached client: it marks each response fetched from the network as
 * cacheable for [MAX_AGE_HOURS] hours, so the client's disk cache in the context's cache directory
 * keeps it whatever cache headers the server sent.
 */
class CacheInterceptor(context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val cacheControl = CacheControl.Builder().maxAge(MAX_AGE_HOURS, TimeUnit.HOURS).build()
        return response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", cacheControl.toString())
            .build()
    }

    companion object {
        const val MAX_AGE_HOURS = 24
    }
}
