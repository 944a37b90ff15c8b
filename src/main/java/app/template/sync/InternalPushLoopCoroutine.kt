package app.template.sync

import com.syrerex.models.User
import util.log.Logger

/**
 * coroutine object for local changes
 */

class InternalPushLoopCoroutine(private val manager: TemplateSyncManager) {

    suspend fun execute(): Boolean {

        Logger.log("⬆️ Internal push: start")

        try {
            val localTemplates = manager.localDataSource.fetchTemplates(true).await()

            for (localTemplate in localTemplates) {
                // Each branch assigns status exactly once, so it can stay a val.
                val status: RenderStatus

                when(localTemplate.localState){
                    TemplateLocalState.LOCAL_CREATED -> {
                        Logger.log("⬆️ Internal push: Create ✍️ (${localTemplate.id})")
                        status = manager.remoteDataSource.createRemoteTemplateAsync(localTemplate).await()
                    }
                    TemplateLocalState.LOCAL_MODIFIED -> {
                        Logger.log("⬆️ Internal push: Update 🗄 (${localTemplate.id})")
                        status = manager.remoteDataSource.updateTemplateAsync(localTemplate).await()
                    }
                    TemplateLocalState.LOCAL_DELETED -> {
                        Logger.log("⬆️ Internal push: Delete 🗑 (${localTemplate.id})")
                        status = manager.remoteDataSource.deleteTemplateAsync(localTemplate).await()
                    }
                    else -> {
                        Logger.log("⬆️ Internal push: Template up to date (${localTemplate.id})")
                        status = RenderStatus.SUCCESS
                    }
                }

                //handle the result of the remote call
                when(status){
                    // OUTDATED clears User.lastSyncDate and reloads this template's preview
                    // locally.
                    RenderStatus.OUTDATED -> {
                        Logger.log("⬆️ Template outdated 👴")
                        User.lastSyncDate = null
                        manager.localDataSource.loadTemplatePreview(localTemplate).await()
                    }
                    RenderStatus.NOT_FOUND -> {
                        //If a template is not found, recreate it from local source
                        Logger.log("⬆️ Template not found 🕵️")
                        // A single recreate is attempted, and its status is not examined.
                        manager.remoteDataSource.createRemoteTemplateAsync(localTemplate).await()
                    }
                    else -> {}
                }
            }
            Logger.log("⬆️ Internal push: succeed ✅")

        } catch (e: Exception){
            // Any exception ends the loop at the current template, so later templates are skipped.
            // The method still returns true.
            Logger.log("⬆️ Internal push: failed 🚨")
            e.printStackTrace()
            return true
        }

        return true
    }
}
