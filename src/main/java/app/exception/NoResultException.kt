/*
 * One shared instance, built once, whose cause is the base default Exception.
 */
package app.exception

object NoResultException: AppException()
