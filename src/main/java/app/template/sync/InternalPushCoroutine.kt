/*
 * Starts the local-change push loop as an async job in the caller's scope and returns its success
 * flag.
 */
package app.template.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class InternalPushCoroutine(private val manager: TemplateSyncManager) {

    fun execute(scope: CoroutineScope): Deferred<Boolean> = scope.async {
        InternalPushLoopCoroutine(manager).execute()
    }
}
