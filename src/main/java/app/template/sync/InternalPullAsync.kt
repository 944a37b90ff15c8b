/*
 * Pulls templates from a remote source page by page and reconciles each one with the local store.
 * start launches pullTemplates in the given scope, which reads the stored sync date, runs
 * fetchTemplatesAsync from page 1 and, once it returns, saves the server timestamp left in a
 * shared cursor back to User.lastSyncDate. fetchTemplatesAsync awaits each next page recursively
 * before it writes its own timestamp into that cursor.
 */
package app.template.sync

import com.syrerex.models.User
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import util.log.Logger

internal class InternalPullAsync(
    private val scope: CoroutineScope,
    private val manager: TemplateSyncManager
) {
    /**
     * The returned Deferred runs as a child of scope, so cancelling that scope also cancels the
     * pull.
     */
    fun start(): Deferred<Boolean> {
        return with(PullTemplatesBody(manager)) { scope.pullTemplates() }
    }

    class PullTemplatesBody(private val manager: TemplateSyncManager) {

        fun CoroutineScope.pullTemplates(): Deferred<Boolean> = async {
            Logger.log("⬇️️ Internal pull: start")
            // Receives the server's "now" timestamp of the last fetched page
            val cursor = Ref.ObjectRef<String?>()
            try {
                // The earliest possible date makes a first pull fetch every template; the store
                // keeps a cleared date as "".
                val lastSyncDate = User.lastSyncDate?.ifEmpty { null } ?: "0001-01-01T00:00:00.000000Z"
                fetchTemplatesAsync(
                    manager = manager,
                    lastSyncDate = lastSyncDate,
                    cursor = cursor,
                    page = 1
                ).await()
                Logger.log("⬇️️ Internal pull: succeed ✅")
            } catch (e: Exception) {
                Logger.log("⬇️️ Internal pull: failed 🚨")
                e.printStackTrace()
            }

            // Page 1 writes the cursor last, after every later page has returned, so the saved
            // date is page 1's now value; when any page throws before that, the cursor stays null
            // and the stored date is kept for the next pull.
            cursor.element?.let {
                User.lastSyncDate = it
            }
            true
        }

        private fun CoroutineScope.fetchTemplatesAsync(
            manager: TemplateSyncManager,
            lastSyncDate: String,
            cursor: Ref.ObjectRef<String?>,
            page: Int
        ): Deferred<Int> = async {
            val remoteTemplateResponse = manager.remoteTemplateDataSource.getRemoteTemplatesAsync(
                lastSyncDate = lastSyncDate,
                page = page
            ).await()

            // Local templates are reloaded for each page, so templates stored by earlier pages are
            // matched by id.
            val localTemplates = manager.localTemplateDataSource.fetchTemplates(true).await()
            for (remoteTemplate in remoteTemplateResponse.results) {
                localTemplates.find { it.id == remoteTemplate.id }?.let { localTemplate ->

                    when {
                        localTemplate.id == TemplateSyncManager.currentTemplateId -> {
                            Logger.log("⬇️️ Internal pull: Template is being edited ${remoteTemplate.id}")
                        }
                        localTemplate.isPendingDeletion -> {
                            Logger.log("⬇️️ Internal pull: Template is in pending deletion ${remoteTemplate.id} 🧹")
                        }
                        remoteTemplate.deletedAt != null -> {
                            Logger.log("⬇️️ Internal pull: Delete template ${remoteTemplate.id} 🧹")
                            manager.localTemplateDataSource.deleteTemplate(localTemplate).await()
                        }

                        // When the assets path differs, the local template is deleted before the
                        // remote copy is stored.
                        localTemplate.assetsPath != remoteTemplate.assetsPath -> {
                            Logger.log("⬇️️ Internal pull: Delete assets for ${remoteTemplate.id} 🧹")
                            manager.localTemplateDataSource.deleteTemplate(localTemplate).await()
                            manager.localTemplateDataSource.syncTemplate(remoteTemplate).await()
                        }
                        else -> {
                            manager.localTemplateDataSource.syncTemplate(remoteTemplate).await()
                        }
                    }

                } ?: run {
                    // A deleted remote template with no local copy is skipped, since there is
                    // nothing to remove.
                    if (remoteTemplate.deletedAt == null) {
                        Logger.log("⬇️️ Internal pull: Save JSON for ${remoteTemplate.id}")
                        manager.localTemplateDataSource.syncTemplate(remoteTemplate).await()
                    }
                }
            }

            // A null or empty next ends the recursion.
            if (!remoteTemplateResponse.next.isNullOrEmpty()) {
                this@fetchTemplatesAsync.fetchTemplatesAsync(manager, lastSyncDate, cursor, page + 1).await()
            }
            cursor.element = remoteTemplateResponse.now
            page
        }
    }
}
