/*
 * Publishes locally stored templates to cloud storage and a back-end API, and keeps the local
 * template store in step with what the server returns. Creating and updating both follow the same
 * path: zip the template directory, upload the zip and preview image under a fresh UUID folder,
 * point the template's paths at those uploads, call the API with a refreshed ID token, then pass
 * the server body through the local data source. Deleting goes the other way, calling the API
 * first and then removing storage files and the local record. The remaining methods wrap paged
 * read calls, and getTemplateCategoriesAsync advances the shared currentPage counter on every
 * call. Each method wraps a Deferred in coroutineScope, which does not return until its children
 * finish, so the Deferred a caller gets back is already complete.
 */
package com.syrerex.features.home.data

import android.content.Context
import app.storage.StorageLocation
import template.datasource.FirebaseStorageDataSource
import template.datasource.LocalFileDataSource
import template.datasource.LocalTemplateDataSource
import app.template.sync.RenderStatus
import app.template.sync.TemplateSyncManager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.syrerex.application.RemoteConfigManager
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import com.syrerex.models.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await
import util.log.Logger
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * Ties together the template API, the local template store, zip creation and Firebase Storage
 * uploads; the context is used for the files directory and for resolving template directories and
 * preview files.
 */
class RemoteTemplateDataSource(
    val context: Context, private val localTemplateDataSource: LocalTemplateDataSource,
    private val remoteTemplateRetrofitDataSource: TemplateApi,
    private val localFileDataSource: LocalFileDataSource,
    private val firebaseStorageDataSource: FirebaseStorageDataSource,
) {
    /**
     * Page number for getTemplateCategoriesAsync, starting at 1 and going up by one after each
     * call that returns a response, whatever its status; nothing here resets it.
     */
    @Suppress("PropertyName")
    var currentPage: Int = 1

    companion object {
        @JvmStatic
        fun getImageFileName(assetId: String) = "%s.jpg".format(assetId)

        @JvmStatic
        fun getZipFileName(assetId: String) = "template_%s.zip".format(assetId)

        @JvmStatic
        fun buildTemplatePath(assetId: String) =
            "users/templates/%s/%s".format(Firebase.auth.currentUser?.uid ?: "", assetId)
    }


    /**
     * Returns RenderStatus.ERROR at once when User.isLogged is false, and also for any non-success
     * response or thrown exception.
     */
    suspend fun createRemoteTemplateAsync(template: Template) = coroutineScope {
        async(Dispatchers.IO) {
            Logger.debug("⬆️ Create remote template: ${template.id}️")
            if (!User.isLogged) return@async RenderStatus.ERROR

            try {
                val zipDirectory = template.getDirectory(context)

                // generate ID and filenames
                val storageReference = StorageLocation.USER.reference
                // A new UUID for every upload gives each upload its own storage folder and zip
                // name.
                val uuid = UUID.randomUUID().toString()
                val path = buildTemplatePath(uuid)
                val zipFileName = getZipFileName(uuid)
                val imageFileName = getImageFileName(uuid)

                // Create the zip file
                val zipFile = File(context.filesDir, zipFileName)

                // Clearing any leftover file first means createNewFile starts from an empty file
                // rather than reusing stale bytes.
                if (zipFile.exists()) {
                    zipFile.delete()
                }

                zipFile.createNewFile()
                localFileDataSource.createZipFileAsync(zipDirectory, zipFile).await()

                // Store the zipFile in the firebase storage
                firebaseStorageDataSource
                    .uploadFile("$path/$zipFileName", zipFile, storageReference).await()
                zipFile.delete()

                // Store the preview image in the firebase storage
                firebaseStorageDataSource
                    .uploadFile(
                        "$path/$imageFileName",
                        template.getPreviewFile(context),
                        storageReference
                    ).await()

                // Both asset paths point to the same zip; they are set before the API call so the
                // request body carries the new storage locations.
                template.assetsPath = "$path/$zipFileName"
                template.sdAssetsPath = "$path/$zipFileName"
                template.imagePath = "$path/$imageFileName"

                // Create the template in the back-end using the zip file url and background image url

                // fetch the logged user's id token
                val idToken =
                    Firebase.auth.currentUser?.getIdToken(true)?.await()?.token ?: ""
                // The ID token is force-refreshed, and an empty string is sent when no user is
                // signed in.
                val responseRemoteTemplate =
                    remoteTemplateRetrofitDataSource.createTemplate(idToken, template)
                // A failed create returns ERROR before the local store is read or changed.
                if (!responseRemoteTemplate.isSuccessful) {
                    return@async RenderStatus.ERROR
                }
                val remoteTemplate = responseRemoteTemplate.body()

                // get local template
                val fetchedTemplate =
                    localTemplateDataSource.fetchTemplate(template.id).await()

                // The local record and the server body go to copyTemplate, and its result is the
                // record synced at the end of this method.
                val newTemplate = fetchedTemplate.let {
                    localTemplateDataSource.copyTemplate(it, remoteTemplate).await()
                }

                // The template's files are moved to the new record's directory only when it is not
                // the template TemplateSyncManager holds as current and a local record exists;
                // ATOMIC_MOVE either renames in one step or throws, and a throw ends in the catch
                // with ERROR.
                if (template.id != TemplateSyncManager.currentTemplateId
                    && fetchedTemplate != null
                ) {
                    fetchedTemplate.getDirectory(context)?.toPath()?.also { fromPath ->
                        newTemplate?.getDirectory(context)?.toPath()?.also { toPath ->
                            Files.move(
                                fromPath,
                                toPath,
                                StandardCopyOption.ATOMIC_MOVE
                            )
                        }
                    }
                }

                // TemplateSyncManager is told about the id change only when both the old local id
                // and the server id are non-null.
                fetchedTemplate?.id?.let { oldId ->
                    remoteTemplate?.id?.let { newId ->
                        TemplateSyncManager.onTemplateCreated(oldId, newId)
                    }
                }

                // Syncing runs after the directory move, so the stored record matches where the
                // files now are.
                localTemplateDataSource.syncTemplate(newTemplate).await()
                return@async RenderStatus.SUCCESS
            } catch (e: Exception) {
                Logger.error("Create template async: ${e.message}")
                e.printStackTrace()
            }
            return@async RenderStatus.ERROR
        }
    }

    /**
     * Unlike create, there is no login check; the previous storage paths are kept so they can be
     * restored on failure or deleted on success.
     */
    suspend fun updateTemplateAsync(template: Template) = coroutineScope {
        async(Dispatchers.IO) {
            Logger.debug("⬆️ Update remote template: ${template.id}️")
            try {
                val zipDirectory = template.getDirectory(context)

                // generate ID and filenames
                val storageReference = StorageLocation.USER.reference
                val uuid = UUID.randomUUID().toString()
                val path = buildTemplatePath(uuid)
                val zipFileName = getZipFileName(uuid)
                val imageFileName = getImageFileName(uuid)

                // Captured before the fields are overwritten with the new upload paths.
                val oldAssetsPath = template.assetsPath
                val oldImagePath = template.imagePath
                val oldSdAssetsPath = template.sdAssetsPath

                // Create the zip file
                val zipFile = File(context.filesDir, zipFileName)
                if (zipFile.exists()) {
                    zipFile.delete()
                }
                zipFile.createNewFile()

                localFileDataSource.createZipFileAsync(zipDirectory, zipFile).await()

                // Store the zipFile in the firebase storage
                firebaseStorageDataSource
                    .uploadFile("$path/$zipFileName", zipFile, storageReference).await()
                zipFile.delete()

                // Store the preview image in the firebase storage
                firebaseStorageDataSource.uploadFile(
                    "$path/$imageFileName",
                    template.getPreviewFile(context),
                    storageReference
                ).await()

                template.assetsPath = "$path/$zipFileName"
                template.sdAssetsPath = "$path/$zipFileName"
                template.imagePath = "$path/$imageFileName"

                // Update the template in the back-end using the zip file url and background image url

                // fetch the logged user's id token
                val idToken =
                    Firebase.auth.currentUser?.getIdToken(true)?.await()?.token ?: ""

                val remoteTemplateResponse =
                    remoteTemplateRetrofitDataSource.updateTemplate(
                        idToken,
                        template.id,
                        template
                    )

                // On failure the new uploads are removed and the three path fields restored; for
                // example, a 409 reply yields TEMPLATE_OUTDATED, 404 yields TEMPLATE_NOT_FOUND,
                // and any other code such as 500 yields ERROR.
                if (!remoteTemplateResponse.isSuccessful) {
                    firebaseStorageDataSource.deleteFile("$path/$zipFileName", storageReference)
                    firebaseStorageDataSource.deleteFile("$path/$imageFileName", storageReference)
                    template.assetsPath = oldAssetsPath
                    template.sdAssetsPath = oldSdAssetsPath
                    template.imagePath = oldImagePath
                    return@async when (remoteTemplateResponse.code()) {
                        404 -> RenderStatus.TEMPLATE_NOT_FOUND
                        409 -> RenderStatus.TEMPLATE_OUTDATED
                        else -> RenderStatus.ERROR
                    }
                }

                // The server body is the data passed to copyTemplate below.
                val remoteTemplate = remoteTemplateResponse.body()

                // get local template
                val fetchedTemplate = localTemplateDataSource.fetchTemplate(template.id).await()

                // override template offline info with remote (complete data)
                val newTemplate = localTemplateDataSource.copyTemplate(
                    fetchedTemplate,
                    remoteTemplate
                ).await()

                // The new data is synced locally before the old storage files are removed.
                localTemplateDataSource.syncTemplate(newTemplate).await()

                // Old assets are deleted only after the API update and local sync succeeded; an
                // exception before this point leaves them in storage.
                firebaseStorageDataSource.deleteFile(oldAssetsPath, storageReference)
                firebaseStorageDataSource.deleteFile(oldImagePath, storageReference)

                return@async RenderStatus.SUCCESS
            } catch (e: Exception) {
                Logger.error("Update template async: ${e.message}")
                e.printStackTrace()
            }
            return@async RenderStatus.ERROR
        }
    }

    /**
     * Runs on the caller's dispatcher rather than Dispatchers.IO; storage files are removed only
     * when the API call succeeds, while the local record is deleted and SUCCESS returned whatever
     * the response status.
     */
    suspend fun deleteTemplateAsync(template: Template) = coroutineScope {
        async {
            try {
                Logger.debug("🗑️ Delete remote template️: ${template.id}")
                val storageReference = StorageLocation.USER.reference
                val idToken =
                    Firebase.auth.currentUser?.getIdToken(true)?.await()?.token ?: ""
                // Paths are read before the API call, which then decides whether they get deleted.
                val assetsPath = template.assetsPath
                val imagePath = template.imagePath
                val userTemplateResponse =
                    remoteTemplateRetrofitDataSource.deleteTemplate(idToken, template.id)

                if (userTemplateResponse.isSuccessful) {
                    firebaseStorageDataSource.deleteFile(assetsPath, storageReference)
                    firebaseStorageDataSource.deleteFile(imagePath, storageReference)
                }
                localTemplateDataSource.deleteTemplate(template).await()
                return@async RenderStatus.SUCCESS
            } catch (e: Exception) {
                Logger.error("Delete template async: ${e.message}")
                e.printStackTrace()
                return@async RenderStatus.ERROR
            }
        }
    }

    /**
     * Asks for templates changed after lastSyncDate, including deleted ones (showDeleted = 1),
     * with the page size from remote config; there is no try block, so errors reach the caller
     * when it awaits.
     */
    suspend fun getRemoteTemplatesAsync(lastSyncDate: String, page: Int) = coroutineScope {
        async {
            val pageSize =
                RemoteConfigManager.getInt(RemoteConfigManager.RemoteConfigKey.ANDROID_USER_TEMPLATE_PAGE_SIZE)
            val idToken =
                Firebase.auth.currentUser?.getIdToken(true)?.await()?.token ?: ""
            remoteTemplateRetrofitDataSource.getUserTemplates(
                idToken, page, pageSize, showDeleted = 1, timeGreaterThan = lastSyncDate
            )
        }
    }

    /**
     * Returns the raw API response for one template, looked up by id together with a fixed package
     * name string.
     */
    suspend fun getSharedTemplateAsync(templateId: String) = coroutineScope {
        async {
            remoteTemplateRetrofitDataSource.getWebTemplate(
                templateId,
                "com.example.editorphotoscamera"
            )
        }
    }

    /**
     * When objectCategories is null, forLabeled is sent as null; the page counter is advanced only
     * after the call returns, so an exception leaves currentPage unchanged.
     */
    suspend fun getTemplateCategoriesAsync(objectCategories: ObjectCategory?) =
        coroutineScope {
            async {
                val pageSize =
                    RemoteConfigManager.getInt(RemoteConfigManager.RemoteConfigKey.ANDROID_TEMPLATE_CATEGORY_PAGE_SIZE)
                remoteTemplateRetrofitDataSource.getRecommendedTemplates(
                    pageSize,
                    currentPage,
                    0,
                    "com.example.editorphotoscamera",
                    forLabeled = objectCategories?.label
                ).also { currentPage++ }
            }
        }

    /**
     * Sends the template fields without uploading any files; it returns the server's body after
     * syncing it locally, or null on a non-success response or any exception.
     */
    suspend fun updateTemplateWithoutDataAsync(template: Template) = coroutineScope {
        async {
            @Suppress("TooGenericExceptionCaught")
            return@async try {
                // fetch the logged user's id token
                val idToken =
                    Firebase.auth.currentUser?.getIdToken(true)?.await()?.token ?: ""


                val remoteTemplateResponse =
                    remoteTemplateRetrofitDataSource.updateTemplate(
                        idToken,
                        template.id,
                        template
                    )

                if (!remoteTemplateResponse.isSuccessful) {
                    return@async null
                }

                // The body may be null, and it is passed to syncTemplate as it is.
                val remoteTemplate = remoteTemplateResponse.body()

                // override template offline info with remote (complete data)
                localTemplateDataSource.syncTemplate(remoteTemplate).await()


                return@async remoteTemplate
            } catch (e: Exception) {
                Logger.error("Update template without data async: ${e.message}")
                e.printStackTrace()
                null
            }
        }
    }
}
