/*
 * Keeps the failing Exception as a field and as this error's cause.
 */
package app.exception

data class FirebaseDownloadFileException(val exception: Exception): AppException(exception)
