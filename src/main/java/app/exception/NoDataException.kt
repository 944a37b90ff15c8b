/*
 * Singleton error; its default cause is created once, when the object initializes.
 */
package app.exception

object NoDataException: AppException()
