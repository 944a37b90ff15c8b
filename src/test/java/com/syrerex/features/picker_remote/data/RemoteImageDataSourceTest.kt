/*
 * Writes a three-category catalogue into the Firestore document v3/test_sorting, merging it into
 * what is already there. It then reads the catalogue back through RemoteImageDataSource and checks
 * the order of the categories, the order of their images and each image's source flag.
 */
package com.syrerex.features.picker_remote.data

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteImageDataSourceTest {

    /**
     * Builds one image entry as a Firestore map, using the same path for both the image and its
     * thumbnail.
     */
    private fun image(path: String, isPro: Boolean) = mapOf("imagePath" to path, "thumbPath" to path, "isPro" to isPro)

    private fun category(id: String, priority: Double, vararg images: Map<String, Any>) =
        mapOf("id" to id, "localizedNames" to mapOf("en" to id), "thumbPath" to "$id.jpg", "priority" to priority, "remoteImages" to images.toList())

    @Test
    fun categoriesComeHighestPriorityFirstWithNonProImagesFirstInTheirOrder() {
        val document = FirebaseFirestore.getInstance().collection("v3").document("test_sorting")
        runBlocking { document.set(mapOf("categories" to listOf(
            category("low", 0.5, image("a", false)),
            category("top", 3.0, image("p1", true), image("n1", false), image("p2", true), image("n2", false)),
            category("mid", 2.0, image("b", true))
        )), SetOptions.merge()).await() }

        // Priorities 3.0, 2.0 and 0.5 give top, mid, low. Inside top the non-pro n1 and n2 come
        // before the pro p1 and p2, and each group keeps its written order.
        val categories = runBlocking { RemoteImageDataSource(Gson()).getCategoriesAsync("test_sorting").await() }
        assertEquals(listOf("top", "mid", "low"), categories.map { it.id })
        assertEquals(listOf("n1", "n2", "p1", "p2"), categories[0].remoteImages.map { it.imagePath })
        assertTrue(categories.flatMap { it.remoteImages }.all { it.isFirebase })
    }
}
