/*
 * Maps each location to the root of a Firebase Storage bucket. GENERIC uses the default instance.
 * USER uses a separate bucket whose download retry time is set again on each read of reference.
 */
package app.storage

import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

enum class StorageLocation {
    GENERIC,
    USER;

    val reference: StorageReference
        get() = when (this) {
            GENERIC -> {
                FirebaseStorage.getInstance().reference
            }
            USER -> {
                val storage = FirebaseStorage.getInstance("gs://user-storage.example").apply { maxDownloadRetryTimeMillis = 15L }
                storage.reference
            }
        }
}
