/*
 * Retrofit interface that posts a RequestRefund as the JSON body and suspends until the reply is
 * parsed into RequestRefundResponse.
 */
package com.syrerex.features.help_center.data

import com.syrerex.features.help_center.data.model.RequestRefund
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Refund API.
 */
internal interface RefundApi {
    /**
     * The leading slash resolves against the host root, replacing any path in the base URL.
     */
    @POST("/refund")
    suspend fun requestRefund(@Body body: RequestRefund): RequestRefundResponse
}
