package com.syrerex.features.help_center.data.model

import androidx.annotation.Keep

/**
 * Class that wraps the data of a refund request.
 */
@Keep
data class RequestRefund(var data: RequestRefundData) {

    @Keep
    data class RequestRefundData(var userId: String = "")

    /**
     * Lets callers pass only the user id, which ends up nested under data.
     */
    constructor(userId: String) : this(
        RequestRefundData(userId)
    )
}
