/*
 * Wraps any Exception; two instances are equal when their wrapped exceptions are.
 */
package app.exception

data class FileSystemUnzipException(val exception: Exception): AppException(exception)
