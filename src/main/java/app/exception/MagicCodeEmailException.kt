package app.exception

/**
 * The backend would not send a magic code to the given email address.
 */
object MagicCodeEmailException: AppException()
