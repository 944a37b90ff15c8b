/*
 * Loads the help videos from the single Firestore document v10/help_center, one video per
 * top-level field. Each field value is written to JSON with Gson and read back as a HelpVideo,
 * whose id is then set to the field key. Because coroutineScope returns only after its async child
 * finishes, the returned Deferred is already complete, and a Firestore failure surfaces from this
 * call.
 */
package com.syrerex.features.help_center.data

import android.content.Context
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.syrerex.features.help_center.data.model.HelpVideo
import com.google.gson.Gson
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

internal class HelpVideoDataSource(context: Context, private val gson: Gson) {
    suspend fun getVideoListAsync(): Deferred<List<HelpVideo>> = coroutineScope {
        async {
            val task = FirebaseFirestore.getInstance()
                .collection("v10")
                .document("help_center")
                .get()

            val snapshot: DocumentSnapshot = task.await()

            // Map each entry to a HelpVideo, using the entry key as its id
            val videoList = arrayListOf<HelpVideo>()
            // data is null when the document does not exist, which yields an empty list.
            val videoMap = snapshot.data
            videoMap?.let {
                it.entries.forEach { videoMap ->
                    val videoId = videoMap.key
                    val videoObject = videoMap.value
                    // The JSON round trip turns the nested map into HelpVideo fields. A field
                    // keyed "a" therefore becomes a video with id "a".
                    val videoJson = gson.toJson(videoObject)
                    val video = gson.fromJson(videoJson, HelpVideo::class.java)
                    video.id = videoId
                    videoList.add(video)
                }
            }
            videoList
        }
    }
}
