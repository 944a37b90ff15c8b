package app.timber

import app.logging.remote.log.Logger
import timber.log.Timber

/**
 * Logging tree that forwards messages to [logger]
 *
 * @param logger the logger receiving the messages
 * @param minPriority messages below this priority are ignored
 */
class TimberTree(
    private val logger: Logger,
    private val minPriority: Int) : Timber.Tree() {

    init {
        logger.addTag("android:timber")
    }

    /**
     * Messages with priority below minPriority are dropped; the rest go to logger unchanged, with
     * an empty attribute map.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority < minPriority)
            return
        logger.log(priority, message, t, emptyMap())
    }

}
