package util.log

import timber.log.Timber

/**
 * The app's logger: every call goes to Timber, and from there to the planted trees.
 */
object Logger {
    fun d(message: String) = Timber.d(message)

    fun debug(message: String) = Timber.d(message)

    fun log(message: String) = Timber.d(message)

    fun info(message: String) = Timber.i(message)

    fun e(message: String) = Timber.e(message)

    fun error(message: String) = Timber.e(message)

    fun error(throwable: Throwable) = Timber.e(throwable)

    fun logError(message: String) = Timber.e(message)

    fun logException(throwable: Throwable) = Timber.e(throwable)
}

fun String.logError() = Logger.logError(this)
