/*
 * Data class carrying one caught Exception, passed up as the cause.
 */
package app.exception

data class FileSystemExportToGalleryException(val exception: Exception): AppException(exception)
