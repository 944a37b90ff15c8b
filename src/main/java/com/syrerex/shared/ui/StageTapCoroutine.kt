/*
 * Hit-tests a tap against concept masks and reports the result on the main thread. For each
 * concept the tap is mapped by the inverse of the concept's transform and divided by the zoom, and
 * the concept's mask file is decoded at that sample size. The red channel at that pixel decides
 * the hit. The chosen concept is handed to the stage's tap result handler.
 */
package com.syrerex.shared.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix

import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.ObjectCategory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

internal suspend fun CoroutineScope.StageTapCoroutine(
    reversedSource: List<Concept>,
    x: Float,
    y: Float,
    zoom: Float,
    select: Boolean,
    stage: Stage
) {
    // Picks the first non-overlay concept whose mask is bright at the tapped point, else the last one.
    val concept: Concept? = reversedSource.find { concept ->
        Timber.d("Touched source concept ${concept.label} ")

        if (concept.label == ObjectCategory.OVERLAY) {
            return@find false
        }

        val point = floatArrayOf(x, y)

        val matrix = Matrix()

        // If the transform cannot be inverted, the point stays in stage coordinates and the test
        // still goes on.
        if (concept.transform.invert(matrix)) {
            // With zoom 8 the scale is 0.125, so an inverse-mapped point of (800, 400) becomes
            // (100, 50), matching a mask decoded at about an eighth of its size.
            val validZoom = 1 / zoom
            matrix.postScale(validZoom, validZoom)
            matrix.mapPoints(point)
        } else {
            Timber.e("Could not invert matrix")
        }

        val (px, py) = point

        val bitmap: Bitmap? = concept.maskFile?.let { file ->
            val options = BitmapFactory.Options()
            // toInt truncates the zoom, so 8.9 would decode at sample size 8.
            options.inSampleSize = zoom.toInt()
            BitmapFactory.decodeFile(file.absolutePath, options)
        }

        if (bitmap == null) {
            return@find false
        }

        val ix = px.toInt()
        val iy = py.toInt()

        // Points outside the decoded mask count as a miss, and getPixel is only called inside it.
        val hitX = ix >= 0 && iy >= 0 && ix < bitmap.width && iy < bitmap.height

        val clr: Int? = if (hitX) bitmap.getPixel(ix, iy) else null

        // Each concept decodes its own mask, so the bitmap is released right after one pixel is
        // read.
        bitmap.recycle()

        if (clr == null) {
            return@find false
        }

        // Only red is compared: a red value of 200 is a hit, but 128 is not.
        val color = Color.red(clr)

        Timber.d("Touched source concept ${concept.label} in ${px}, ${py} color is $color")

        return@find (color > 128).also {
            if (it) {
                Timber.d("Really touched concept ${concept.label}")
            }
        }
    } ?: reversedSource.lastOrNull()

    // Because of the fallback to the last concept, this is null only when the list is empty.
    concept?.let { thisConcept ->
        launch(Dispatchers.Main) {
            stage.StageTapResultCoroutine( // on the stage, so the tap reaches its listeners
                select,
                thisConcept
            )
        }
    }
}
