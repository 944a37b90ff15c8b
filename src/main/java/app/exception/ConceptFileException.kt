/*
 * Data class wrapper whose equality follows the wrapped Exception, kept as cause.
 */
package app.exception

data class ConceptFileException(val exception: Exception): AppException(exception)
