/*
 * Loads image categories from one Firestore document under the "v3" collection, turning its field
 * map into typed objects by a Gson JSON round trip. Every image is marked as coming from Firebase,
 * each category lists non-pro images before pro ones, and categories come back by descending
 * priority. Because coroutineScope waits for its async child, the returned Deferred is already
 * complete and any failure is thrown from this call.
 */
package com.syrerex.features.picker_remote.data

import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

class RemoteImageDataSource(private val gson: Gson)
{
    private class CategoryPriorityComparator: Comparator<RemoteImageCategory>
    {
        override fun compare(o: RemoteImageCategory, o2: RemoteImageCategory): Int
        {
            // Negating both priorities puts higher values first: priorities 5 and 2 become -5 and
            // -2, so 5 sorts ahead.
            return (-o.priority).compareTo(-o2.priority)
        }
    }

    private class ProImageComparator: Comparator<RemoteImage>
    {
        override fun compare(o: RemoteImage, o2: RemoteImage): Int
        {
            // Boolean ordering puts false before true, and sortedWith is stable, so images keep
            // their order among equals.
            return o.isPro.compareTo(o2.isPro)
        }
    }

    suspend fun getCategoriesAsync(collection: String): Deferred<List<RemoteImageCategory>> = coroutineScope {
        async {
            val snapshot = FirebaseFirestore.getInstance().collection("v3").document(collection).get().await()

            val documentString = gson.toJson(snapshot.data)
            val response = gson.fromJson(documentString, RemoteImageCategoryResponse::class.java)

            response.categories.forEach {
                it.remoteImages.forEach {
                    it.isFirebase = true
                }

                // Non-pro images first
                it.remoteImages = it.remoteImages.sortedWith(ProImageComparator())
            }

            // Highest priority categories first
            response.categories.sortedWith(CategoryPriorityComparator())
        }
    }
}
