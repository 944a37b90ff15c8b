/*
 * Wraps the given Exception; `exception` and `cause` refer to it.
 */
package app.exception

data class GlideTypeException(val exception: Exception): AppException(exception)
