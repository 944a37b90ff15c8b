package app.template.sync

import com.syrerex.models.Template
import com.syrerex.models.User
import util.log.Logger

/**
 * coroutine object for local changes
 */

class InternalPushLoopCoroutine(private val manager: TemplateSyncManager) {

    suspend fun execute(): Boolean {

        Logger.log("⬆️ Internal push: start")

        try {
            val localTemplates = manager.localTemplateDataSource.fetchTemplates(true).await()

            for (localTemplate in localTemplates) {
                // Each branch assigns status exactly once, so it can stay a val.
                val status: RenderStatus

                when(localTemplate.localState){
                    Template.LocalState.CREATE -> {
                        Logger.log("⬆️ Internal push: Create ✍️ (${localTemplate.id})")
                        status = manager.remoteTemplateDataSource.createRemoteTemplateAsync(localTemplate).await()
                    }
                    Template.LocalState.UPDATE -> {
                        Logger.log("⬆️ Internal push: Update 🗄 (${localTemplate.id})")
                        status = manager.remoteTemplateDataSource.updateTemplateAsync(localTemplate).await()
                    }
                    Template.LocalState.DELETE -> {
                        Logger.log("⬆️ Internal push: Delete 🗑 (${localTemplate.id})")
                        status = manager.remoteTemplateDataSource.deleteTemplateAsync(localTemplate).await()
                    }
                    else -> {
                        Logger.log("⬆️ Internal push: Template up to date (${localTemplate.id})")
                        status = RenderStatus.SUCCESS
                    }
                }

                //handle the result of the remote call
                when(status){
                    // OUTDATED clears User.lastSyncDate and keeps the local edit as a new copy
                    // (loadTemplatePreview duplicates it, then deletes the stale one).
                    RenderStatus.TEMPLATE_OUTDATED -> {
                        Logger.log("⬆️ Template outdated 👴")
                        User.lastSyncDate = null
                        manager.localTemplateDataSource.loadTemplatePreview(localTemplate).await()
                    }
                    RenderStatus.TEMPLATE_NOT_FOUND -> {
                        //If a template is not found, recreate it from local source
                        Logger.log("⬆️ Template not found 🕵️")
                        // A single recreate is attempted, and its status is not examined.
                        manager.remoteTemplateDataSource.createRemoteTemplateAsync(localTemplate).await()
                    }
                    else -> {}
                }
            }
            Logger.log("⬆️ Internal push: succeed ✅")

        } catch (e: Exception){
            // Any exception ends the loop at the current template, so later templates are skipped.
            // The method returns false.
            Logger.log("⬆️ Internal push: failed 🚨")
            e.printStackTrace()
            return false
        }

        return true
    }
}
