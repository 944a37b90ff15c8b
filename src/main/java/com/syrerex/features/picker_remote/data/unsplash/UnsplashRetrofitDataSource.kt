package com.syrerex.features.picker_remote.data.unsplash

import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The Unsplash API; every call carries the app's access key as a Client-ID.
 */
interface UnsplashRetrofitDataSource {

    @Headers("Accept-Version: v1", "Authorization: Client-ID YOUR_UNSPLASH_ACCESS_KEY")
    @GET("search/photos")
    suspend fun searchPhotos(
        @Query("query") query: String,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("lang") lang: String
    ): UnsplashResponse

    // Unsplash asks that a photo's download_location be requested whenever the photo is used.
    @Headers("Accept-Version: v1", "Authorization: Client-ID YOUR_UNSPLASH_ACCESS_KEY")
    @GET
    suspend fun trackDownload(@Url downloadLocation: String): ResponseBody
}
