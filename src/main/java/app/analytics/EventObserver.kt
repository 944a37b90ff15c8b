package app.analytics

import androidx.lifecycle.Observer

/**
 * Lets you listen to an LiveData<Event<T>> and
 * executes onChanged logic if hasn't already been consumed.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    /**
     * A null event or already handled content skips the callback, so each event runs it at most
     * once.
     */
    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let { value -> onEventUnhandledContent(value) }
    }
}
