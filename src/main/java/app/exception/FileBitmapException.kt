/*
 * Holds the given Exception as field and cause; equal wrappers compare equal.
 */
package app.exception

data class FileBitmapException(val exception: Exception): AppException(exception)
