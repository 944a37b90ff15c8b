/*
 * Runs one template sync. Once the user is logged in, it claims the manager's isSyncing flag under
 * a lock, awaits the push and then the pull, and clears the flag whether they finish or throw.
 */
package app.template.sync

import com.syrerex.models.User
import util.log.Logger
import kotlinx.coroutines.coroutineScope

/**
 * Template Synchronization process
 * 1) Push all local changes (delete, create, modification)
 * 2) Pull all remote changes
 */
class InternalSyncBodyCoroutine(private val manager: TemplateSyncManager) {

	suspend fun execute(): Boolean {

		Logger.log("🔄 Internal sync: start (latest update: ${User.lastSyncDate} 📆)")

		try {
			//Check User
			if (!User.isLogged) {
				Logger.log("🔄 Internal sync: User need to be logged ⚠️ ")
				return false
			}
			//Check Syncing
			synchronized(manager) {
				// Checking and setting the flag under one lock keeps two callers from both
				// claiming the sync.
				if (manager.isSyncing) {
					Logger.log("🔄 Internal sync: Already syncing ⚠️ ")
					// Leaves the flag set, since another run owns it.
					return false
				}

				manager.isSyncing = true
			}

			coroutineScope { InternalPushCoroutine(manager).execute(this) }.await()
			coroutineScope { InternalPullAsync(this, manager).start() }.await()

			Logger.log("🔄 Internal sync: succeed ✅")

			synchronized(manager) { manager.isSyncing = false }

		} catch (e: Exception) {
			Logger.log("🔄 Internal sync: failed 🚨")
			e.printStackTrace()
			synchronized(manager) { manager.isSyncing = false }
			return false
		}
		return true
	}

}
