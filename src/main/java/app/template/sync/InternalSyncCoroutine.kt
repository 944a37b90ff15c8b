/*
 * Launches the full push-then-pull sync as an async job in the given scope, and the Deferred holds
 * its success flag.
 */
package app.template.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Execute internal sync
 */
class InternalSyncCoroutine(private val manager: TemplateSyncManager) {

    fun execute(scope: CoroutineScope): Deferred<Boolean> = scope.async {
        InternalSyncBodyCoroutine(manager).execute()
    }
}
