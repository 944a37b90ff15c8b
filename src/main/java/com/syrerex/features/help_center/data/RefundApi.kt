package com.syrerex.features.help_center.data

import com.syrerex.features.help_center.data.model.RequestRefund
import k.G.a_2
import k.G.o

/**
 * Refund API.
 */
internal interface RefundApi {
    /**
     * Returns RequestRefundResponse, whose result holds the boolean outcome.
     */
    @o("/refund")
    suspend fun requestRefund(@a_2 body: RequestRefund): RequestRefundResponse
}
