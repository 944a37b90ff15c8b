package app.analytics

/**
 * Used as a wrapper for data that is exposed via a LiveData that represents an event.
 */
open class Event<out T>(private val content: T) {

    private var handled = false

    /**
     * Returns content on the first call only. Every later call returns null, even when a different
     * observer makes it.
     */
    fun getContentIfNotHandled(): T? {
        return if (handled)
            null
        else {
            handled = true
            content
        }
    }

}
