package com.syrerex.features.login.data

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * A remote data source for user magic code authentication.
 */
interface UserAuthApi {
    /**
     * Ask the backend to send a magic code to [email] in the right [language].
     */
    @GET("/v1/user/request-magic-code")
    suspend fun requestMagicCode(
        @Query("email") email: String,
        @Query("language") language: String
    ): Response<UserRequestMagicCodeResponse>

    /**
     * Authenticate with the magic code the user just got in their email.
     */
    @GET("/v1/user/authenticate-with-code")
    suspend fun authenticateWithCode(
        @Query("email") email: String,
        @Query("token") code: String
    ): Response<UserAuthenticateMagicCodeResponse>
}
