/*
 * Carries a caught Exception, chained as cause through the sealed base.
 */
package app.exception

data class NetworkException(val exception: Exception): AppException(exception)
