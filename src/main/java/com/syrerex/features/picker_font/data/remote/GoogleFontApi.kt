/*
 * Retrofit interface with two suspend GET calls, trending and popular fonts, each parsed into
 * GoogleFontResponse.
 */
package com.syrerex.features.picker_font.data.remote

import retrofit2.http.GET

interface GoogleFontApi {

    @GET("/gfonts/webfonts-trending.json")
    suspend fun getTrendingFonts() : GoogleFontResponse

    @GET("/gfonts/webfonts-popular.json")
    suspend fun getPopularFonts() : GoogleFontResponse
}
