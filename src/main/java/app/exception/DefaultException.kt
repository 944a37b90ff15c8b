/*
 * Single shared instance whose cause is the base class's default Exception.
 */
package app.exception

object DefaultException: AppException()
