/*
 * Singleton that passes a new Exception explicitly, matching the base default.
 */
package app.exception

object UnknownException: AppException(Exception())
