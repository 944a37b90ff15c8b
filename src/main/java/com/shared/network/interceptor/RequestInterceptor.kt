package com.shared.network.interceptor

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends each request on as it is, unless the system property [SERVICES_URL] names a base URL: then
 * a request for an outside host goes to that scheme, host and port instead, with its path and query
 * kept. The tests and the start command set it to point the app at the local replacements of its
 * outside services; the URLs written in the app stay the defaults.
 */
class RequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return chain.proceed(request.newBuilder().url(redirect(request.url)).build())
    }

    companion object {
        const val SERVICES_URL = "app.services.url"

        @JvmStatic
        fun redirect(url: HttpUrl): HttpUrl {
            val services = System.getProperty(SERVICES_URL)?.toHttpUrlOrNull() ?: return url
            if (url.host == services.host) return url
            return url.newBuilder().scheme(services.scheme).host(services.host).port(services.port).build()
        }

        /** The same for the places that open a URL without an app OkHttp client (Glide, URLConnection). */
        @JvmStatic
        fun redirect(url: String): String {
            val parsed = url.toHttpUrlOrNull() ?: return url
            val redirected = redirect(parsed)
            return if (redirected === parsed) url else redirected.toString()
        }
    }
}
