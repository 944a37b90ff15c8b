/*
 * Wraps a caught Exception, exposing it as a property and as cause.
 */
package app.exception

data class FileSystemCreateException(val exception: Exception): AppException(exception)
