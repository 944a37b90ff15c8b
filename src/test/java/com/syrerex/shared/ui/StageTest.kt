/*
 * Drives the Stage view with synthetic MotionEvents on an 80x60 canvas holding one cut-out photo
 * concept, and checks the concept's transform and the guides the stage reports. The init block
 * sets the template and canvas size, hands the stage a surface by calling its listener directly,
 * and waits for a viewport before selecting the concept. The touch helpers depend on that order.
 * onItemsUpdated copies the current guides into a list, so a test can read them straight after a
 * touch. box gives the concept's bounds in canvas coordinates, which are used to aim each touch.
 */
package com.syrerex.shared.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Size
import com.syrerex.models.Template
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import com.syrerex.features.home.data.getRotationDegrees
import com.syrerex.features.home.data.getScale
import com.syrerex.features.home.data.getTransformedBounds
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.Guideline
import com.syrerex.models.ObjectCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stage in edit mode on a template, driven by touches; the view is as big as the canvas. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the stage's matrix maths is the real one
class StageTest {
    private val context = RuntimeEnvironment.getApplication()
    private val stage = Stage(context, null)
    // A photo (a red square on grey) cut out by its mask, alone on an 80x60 canvas.
    private val concept = Concept(ObjectCategory.OBJECT).apply {
        val photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val mask = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // The mask is white only over the red block, x 20..39 and y 10..29, and black everywhere
        // else.
        for (x in 20 until 40) for (y in 10 until 30) { photo.setPixel(x, y, Color.RED); mask.setPixel(x, y, Color.WHITE) }
        // The saves are suspend calls, run to completion here before the concept goes on a
        // template.
        runBlocking { saveSourceBitmap(photo); saveMaskBitmap(mask) }
    }
    private val template = Template(mutableListOf(concept), Size(80, 60))
    private val guides = ArrayList<Guideline>()

    init {
        stage.editorView.setTemplate(template)
        stage.setCanvasSize(template.size)
        // Robolectric creates no real surface, so the listener is called by hand with a texture
        // and the canvas size.
        stage.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), template.size.width, template.size.height)
        // The editor's viewport is set only after looper work, so setup waits for it before
        // selecting the concept.
        idleUntil { stage.editorView.viewportSize.width > 0 }
        stage.setConcept(concept)
        // The callback replaces the list's contents on each update, so guides always holds the
        // latest set.
        stage.onItemsUpdated = { guides.clear(); guides.addAll(it) }
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Runs the main looper and sleeps in 5 ms steps for up to 10 seconds; on timeout it
        // returns without failing, and the next assertion fails instead.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    private fun touch(action: Int, vararg points: Pair<Float, Float>) {
        // Pointer ids follow argument order, so the same position in the argument list keeps the
        // same id across events.
        val props = Array(points.size) { i -> PointerProperties().apply { id = i } }
        val coords = Array(points.size) { i -> PointerCoords().apply { x = points[i].first; y = points[i].second } }
        val now = SystemClock.uptimeMillis()
        // Each event uses one timestamp for down time and event time, unit precision and zero
        // flags, and is passed to the stage directly, without view dispatch.
        stage.onTouchEvent(MotionEvent.obtain(now, now, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        Thread.sleep(110) // the stage snaps only moves of a touch held over 100 ms
    }

    /**
     * Maps the concept's pixel box through its transform, with the source width and height, into
     * canvas coordinates.
     */
    private fun box() = concept.pixelBox.getTransformedBounds(concept.transform, concept.sourceSize.width, concept.sourceSize.height)

    @Test
    fun aDragMovesTheLayerAndSnapsItsCentreToTheCanvasCentreWithGuides() {
        val start = box()
        touch(MotionEvent.ACTION_DOWN, start.centerX() to start.centerY())
        touch(MotionEvent.ACTION_MOVE, start.centerX() + 30f to start.centerY() + 20f)
        // A drag of 30 by 20 far from the centre moves the layer by exactly that much, with no
        // snapping.
        assertEquals(start.centerX() + 30f, box().centerX(), 0.01f)
        assertEquals(start.centerY() + 20f, box().centerY(), 0.01f)

        // Near the centre, a slow step is pulled onto it and both centre guides show.
        val cx = template.size.width / 2f
        val cy = template.size.height / 2f
        // The finger is aimed so that the layer centre would land 0.25 past the canvas centre, at
        // (40.25, 30.25), keeping the finger-to-layer offset measured after the first drag.
        val (x, y) = cx + 0.25f + start.centerX() - box().centerX() + 30f to cy + 0.25f + start.centerY() - box().centerY() + 20f
        touch(MotionEvent.ACTION_MOVE, x to y)
        // This 0.1 step is the one after which the centre must sit exactly on (40, 30).
        touch(MotionEvent.ACTION_MOVE, x - 0.1f to y - 0.1f)
        assertEquals(cx, box().centerX(), 0.01f)
        assertEquals(cy, box().centerY(), 0.01f)
        assertEquals(listOf(Guideline.Orientation.VERTICAL, Guideline.Orientation.HORIZONTAL), guides.map { it.type })
        // Guide values are fractions of the canvas, so 0.5 is the middle on both axes.
        assertEquals(listOf(0.5f, 0.5f), guides.map { it.value })
        touch(MotionEvent.ACTION_UP, x to y)
        // Lifting the finger clears every guide.
        assertTrue(guides.isEmpty())
    }

    @Test
    fun twoFingersScaleAndTurnTheLayerAndANearRightAngleSnaps() {
        val c = box()
        // The two fingers start 20 apart on a horizontal line through the layer centre.
        val (l, r) = (c.centerX() - 10f to c.centerY()) to (c.centerX() + 10f to c.centerY())
        touch(MotionEvent.ACTION_DOWN, l)
        // The second finger goes down with pointer index 1 packed into the action's pointer index
        // bits.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), l, r)
        val scale = concept.transform.getScale()
        touch(MotionEvent.ACTION_MOVE, c.centerX() - 20f to c.centerY(), c.centerX() + 20f to c.centerY())
        // Spreading the fingers from 20 to 40 apart doubles the scale.
        assertEquals(2 * scale, concept.transform.getScale(), 0.01f)

        // A quarter turn, then a hair past it: the layer stands at exactly -90 and a dashed guide shows.
        touch(MotionEvent.ACTION_MOVE, c.centerX() to c.centerY() - 20f, c.centerX() to c.centerY() + 20f)
        // The line between the fingers is now about 0.57 degrees off vertical, as atan(0.4 / 40),
        // yet the rotation is expected to read exactly -90.
        touch(MotionEvent.ACTION_MOVE, c.centerX() + 0.2f to c.centerY() - 20f, c.centerX() - 0.2f to c.centerY() + 20f)
        assertEquals(-90.0, concept.transform.getRotationDegrees(), 0.01)
        assertEquals(Guideline.StrokeStyle.DASH, guides.last().stroke)
    }

    @Test
    fun aTapOnALayersMaskSelectsThatLayer() {
        var tapped: Concept? = null
        stage.onConceptChanged = { tapped = it }
        val c = box()
        touch(MotionEvent.ACTION_DOWN, c.centerX() to c.centerY())
        touch(MotionEvent.ACTION_UP, c.centerX() to c.centerY())
        // The selection callback can arrive after further looper work, so the test polls for it.
        idleUntil { tapped != null }
        assertSame(concept, tapped)
    }
}
