// Stand-in for RevenueCat's PurchasesError and PurchasesErrorCode (4.x).
package com.revenuecat.purchases

class PurchasesError(val code: PurchasesErrorCode, val underlyingErrorMessage: String? = null) {
    val message: String = code.description
}

/**
 * Only two of RevenueCat's many error codes exist in this stub.
 */
enum class PurchasesErrorCode(val description: String) {
    UnknownError("Unknown error."),
    StoreProblemError("There was a problem with the Play Store.")
}
