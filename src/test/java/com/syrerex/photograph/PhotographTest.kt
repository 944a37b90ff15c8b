/*
 * Checks how a PGImage's extent follows each operation: a bitmap, an affine transform, a crop,
 * masking, blurs, blending, a perspective warp and a gradient. It also checks the text dump of a
 * hue kernel node. Images are built from blank ARGB bitmaps, 100x50 by default. assertExtent
 * compares all four edges of the result's extent with a tolerance of 0.001.
 */
package com.syrerex.photograph

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGBoxBlurFilter
import com.syrerex.photograph.filters.PGHueFilter
import com.syrerex.photograph.filters.PGLocalMaximumFilter
import com.syrerex.photograph.filters.PGMaskFilter
import com.syrerex.photograph.filters.PGMotionBlurFilter
import com.syrerex.photograph.filters.PGPerspectiveTransformFilter
import com.syrerex.photograph.filters.PGSourceOverBlendFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotographTest {

    private fun image(width: Int = 100, height: Int = 50) =
        PGImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))

    /**
     * The !! makes a null output image fail the test; the message prints both rectangles so a
     * mismatch shows every edge.
     */
    private fun assertExtent(expected: RectF, image: PGImage?) {
        val extent = image!!.extent()
        listOf(expected.left to extent.left, expected.top to extent.top,
            expected.right to extent.right, expected.bottom to extent.bottom)
            .forEach { (e, a) -> assertEquals("$expected vs $extent", e, a, 1e-3f) }
    }

    @Test
    fun aBitmapSpansItsPixelsAndATransformMapsItsCorners() {
        assertExtent(RectF(0f, 0f, 100f, 50f), image())
        val rotated = image().transformed(Matrix().apply { setRotate(90f); postTranslate(10f, 20f) })
        // Rotating 90 degrees maps (x, y) to (-y, x), so the 100x50 box spans x -50..0 and y
        // 0..100; adding (10, 20) gives -40..10 by 20..120.
        assertExtent(RectF(-40f, 20f, 10f, 120f), rotated)
    }

    @Test
    fun aCropIntersectsAndAColourIsCutToItsCrop() {
        // The bitmap's 0..100 by 0..50 box meets the crop 50..200 by -10..20 in 50..100 by 0..20.
        assertExtent(RectF(50f, 0f, 100f, 20f), image().cropped(RectF(50f, -10f, 200f, 20f)))
        // A solid colour has no finite size of its own, so its extent becomes the crop rectangle
        // itself.
        assertExtent(RectF(10f, 10f, 30f, 40f), PGImage(Color.valueOf(Color.RED)).cropped(RectF(10f, 10f, 30f, 40f)))
    }

    @Test
    fun aMaskedColourTakesTheMasksExtent() {
        val mask = image().transformed(Matrix().apply { setTranslate(5f, 7f) })
        val masked = PGImage(Color.valueOf(Color.BLACK)).let { colour ->
            PGMaskFilter().apply { inputImage = colour; maskImage = mask }.outputImage
        }
        // The colour takes the mask's extent: the 100x50 box moved by (5, 7) is 5..105 by 7..57.
        assertExtent(RectF(5f, 7f, 105f, 57f), masked)
    }

    @Test
    fun blursAndTheLocalMaximumGrowByTheirRadius() {
        // Each side grows by the radius, so radius 5 turns 0..100 by 0..50 into -5..105 by -5..55.
        assertExtent(RectF(-5f, -5f, 105f, 55f), PGLocalMaximumFilter().apply { inputImage = image(); radius = 5f }.outputImage)
        assertExtent(RectF(-4f, -4f, 104f, 54f), PGBoxBlurFilter().apply { inputImage = image(); radius = 4f }.outputImage)
        // The motion blur is expected to widen only the x range, by 7 on each side.
        assertExtent(RectF(-7f, 0f, 107f, 50f), PGMotionBlurFilter().apply { inputImage = image(); radius = 7f }.outputImage)
    }

    @Test
    fun sourceOverCoversBothImages() {
        val blend = PGSourceOverBlendFilter().apply {
            backgroundImage = image()
            inputImage = image().transformed(Matrix().apply { setTranslate(80f, 30f) })
        }
        // The union of 0..100 by 0..50 and the input moved to 80..180 by 30..80 is 0..180 by
        // 0..80.
        assertExtent(RectF(0f, 0f, 180f, 80f), blend.outputImage)
    }

    @Test
    fun aPerspectiveTransformBoundsTheCornersItIsGiven() {
        val warped = PGPerspectiveTransformFilter().apply {
            inputImage = image()
            topLeft = PointF(10f, 0f)
            topRight = PointF(90f, 10f)
            bottomLeft = PointF(0f, 60f)
            bottomRight = PointF(120f, 50f)
        }.outputImage
        // The extent is the bounding box of the four given corners: x from 0 to 120 and y from 0
        // to 60.
        assertExtent(RectF(0f, 0f, 120f, 60f), warped)
    }

    @Test
    fun aKernelImageKeepsItsExtentAndArguments() {
        val white = Color.valueOf(Color.WHITE)
        assertExtent(RectF(5f, 6f, 25f, 46f), PGImage.gradient(RectF(5f, 6f, 25f, 46f), white, white, white, white))
        val hue = PGHueFilter().apply { inputImage = image(); hue = 0.5f }.outputImage.toString()
        // The dump gives the node's extent in brackets and the kernel name, then one indented line
        // per input: the bitmap source, then the hue argument 0.5.
        assertTrue(hue, hue.startsWith("[0 0 100 50] kernel pg_hue_kernel\n"))
        assertTrue(hue, hue.contains("  [0 0 100 50] bitmap 100x50 type 0\n  float 0.5\n"))
    }
}
