package app.exception

/**
 * Too many magic code attempts (HTTP 429).
 */
object MagicCodeRateLimitException: AppException()
