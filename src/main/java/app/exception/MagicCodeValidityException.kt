package app.exception

/**
 * The magic code was refused (HTTP 403): wrong or expired.
 */
object MagicCodeValidityException: AppException()
