package com.shared.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

/**
 * Hands each response back as it is and logs the ones that failed, with their request.
 */
class ResponseInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (!response.isSuccessful) {
            Timber.w("%s %s: %d", request.method, request.url.encodedPath, response.code)
        }
        return response
    }
}
