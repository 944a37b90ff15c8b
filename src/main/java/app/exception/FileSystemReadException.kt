/*
 * Carries the original Exception so handlers can read it or the cause.
 */
package app.exception

data class FileSystemReadException(val exception: Exception): AppException(exception)
