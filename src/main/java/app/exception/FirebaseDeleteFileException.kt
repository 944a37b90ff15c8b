/*
 * Wrapper type: its only state is the caught Exception, also the cause.
 */
package app.exception

data class FirebaseDeleteFileException(val exception: Exception): AppException(exception)
