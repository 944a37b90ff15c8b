package app.exception

/**
 * The refund request was answered with a false result.
 */
object RefundFailedException: AppException()
