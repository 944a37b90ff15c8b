/*
 * Builds a copy of the local template that takes the remote one's id, updatedAt and asset paths;
 * returns null if either input is null.
 */
package template.datasource

import com.syrerex.models.Template

class MergeTemplateContinuation(private val localTemplate: Template?, private val remoteTemplate: Template?) {
	/** Continuation for mergeTemplate */
	operator fun invoke(): Template? {
		val local = localTemplate ?: return null
		val remote = remoteTemplate ?: return null
		val merged = local.copy()

		merged.id = remote.id
		merged.updatedAt = remote.updatedAt
		merged.assetsPath = remote.assetsPath
		merged.sdAssetsPath = remote.sdAssetsPath
		merged.imagePath = remote.imagePath
		// The localUpdatedAt values are compared as strings, so a local edit at or before the
		// remote one counts as synced.
		merged.isSynced = merged.localUpdatedAt <= remote.localUpdatedAt

		return merged
	}
}
