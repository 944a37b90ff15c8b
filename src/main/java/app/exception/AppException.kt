/*
 * Sealed root for app errors; by default, a fresh empty Exception becomes the cause.
 */
package app.exception

sealed class AppException(e: Exception? = Exception()) : Exception(e)
