/*
 * Declares a Retrofit GET on /api whose arguments become Pixabay search query parameters,
 * suspending until the body is parsed into a PixabayResponse.
 */
package com.syrerex.features.picker_remote.data.pixabay

import retrofit2.http.GET
import retrofit2.http.Query

interface PixabayApi
{
    @GET("/api")
    suspend fun searchImages(
        @Query("q") query: String,
        @Query("page") page: Int,
        @Query("lang") lang: String,
        @Query("colors") color: String,
        @Query("key") key: String,
        @Query("per_page") per_page: Int,
        @Query("safesearch") safeSearch: Boolean): PixabayResponse
}
