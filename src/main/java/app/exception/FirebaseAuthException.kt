/*
 * Stores a caught Exception and hands it to the sealed base as cause.
 */
package app.exception

data class FirebaseAuthException(val exception: Exception): AppException(exception)
