/*
 * Data class around one Exception, forwarded to the base as cause.
 */
package app.exception

data class FirebaseUploadFileException(val exception: Exception): AppException(exception)
