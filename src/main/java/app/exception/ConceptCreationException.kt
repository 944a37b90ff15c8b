/*
 * Wraps a caught Exception as both its field and this error's cause.
 */
package app.exception

data class ConceptCreationException(val exception: Exception): AppException(exception)
