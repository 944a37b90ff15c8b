/*
 * Refund reply carrying one boolean result; @Keep preserves it for reflective parsing under
 * shrinking.
 */
package com.syrerex.features.help_center.data

import androidx.annotation.Keep

@Keep
internal data class RequestRefundResponse(var result: Boolean)
