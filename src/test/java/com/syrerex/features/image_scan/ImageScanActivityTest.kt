/*
 * Drives the image scan activity through its intents for concepts, masks, batch editing and a
 * failing scan, against the segmentation replacement that LocalServices starts once per class. The
 * input is a gray 80×60 photo with a red square at x 20–39, y 10–29. The mask assertions sample
 * one pixel inside the square and one outside it. Each scan builds and sets up the activity, then
 * steps the main looper in 50 ms slices until the test's condition holds or the activity finishes,
 * for at most 20 seconds.
 */
package com.syrerex.features.image_scan

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.ui.EditTemplateActivity
import com.syrerex.models.LabeledMask
import com.syrerex.shared.ui.AlertActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import stubs.server.LocalServices

/** The scan screen as the home screen and the editor start it, on the segmentation replacement. */
@RunWith(RobolectricTestRunner::class)
class ImageScanActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun services() { LocalServices.start() }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.GRAY)
        for (x in 20 until 40) for (y in 10 until 30) setPixel(x, y, Color.RED)
    }

    init {
        // The scan line runs until a result: frames are drawn only as the clock is moved.
        ShadowChoreographer.setPaused(true)
        // The program's start signs in (anonymously when no one is) once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Moves the paused looper's clock forward 50 ms at a time, and the short sleep gives other
     * threads real time to post results. On timeout it returns without failing and leaves that to
     * the assertions.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /**
     * With no condition given, the default never holds, so the wait lasts until the activity
     * finishes or the 20 s run out.
     */
    private fun scan(intent: Intent, done: () -> Boolean = { false }) =
        Robolectric.buildActivity(ImageScanActivity::class.java, intent).setup().get().also { idleUntil { done() || it.isFinishing } }

    @Test
    fun aConceptScanGivesTheCutOutConcept() {
        var concept: Concept? = null
        scan(ImageScanActivity.createConceptIntent(context, photo, null, { concept = it })) { concept != null }
        val mask = concept!!.loadMaskBitmap()
        // (30, 20) lies inside the red square and (5, 5) outside it, so the mask is white on the
        // object and black on the background.
        assertEquals(Color.WHITE, mask.getPixel(30, 20))
        assertEquals(Color.BLACK, mask.getPixel(5, 5))
    }

    @Test
    fun aMaskScanGivesTheMask() {
        var mask: LabeledMask? = null
        scan(ImageScanActivity.createSegmentationIntent(context, photo, null, { mask = it }, LabeledMask.MaskType.OBJECT)) { mask != null }
        assertEquals(Color.WHITE, mask!!.mask.getPixel(30, 20))
        assertEquals(Color.BLACK, mask!!.mask.getPixel(5, 5))
    }

    @Test
    fun aBatchScanOpensTheEditorWithTheImages() {
        val uris = arrayListOf(Uri.parse("file:///a.png"), Uri.parse("file:///b.png"))
        val scan = scan(ImageScanActivity.createBatchIntent(context, photo, null, uris))
        // A batch scan starts the editor itself rather than returning a result, and passes the
        // uris on unchanged under INTENT_BATCH_MODE_IMAGES.
        val editor = shadowOf(scan).nextStartedActivity
        assertEquals(EditTemplateActivity::class.java.name, editor.component?.className)
        assertEquals(uris, editor.getParcelableArrayListExtra<Uri>("INTENT_BATCH_MODE_IMAGES"))
    }

    @Test
    fun aFailedScanShowsTheAlertAndBackCancels() {
        // The scan runs with no one signed in and ends by starting the alert.
        FirebaseAuth.getInstance().signOut()
        val failed = scan(ImageScanActivity.createSegmentationIntent(context, photo, null, {}, null))
        assertEquals(AlertActivity::class.java.name, shadowOf(failed).nextStartedActivity.component?.className)
        FirebaseAuth.getInstance().signInAnonymously()

        val cancelled = Robolectric.buildActivity(ImageScanActivity::class.java,
            ImageScanActivity.createSegmentationIntent(context, photo, null, { throw AssertionError("cancelled") }, null)).setup().get()
        cancelled.onBackPressed()
        idleUntil { cancelled.isFinishing }
        assertTrue(cancelled.isFinishing)
        // Back only finishes the screen: neither the alert nor any other activity is started.
        assertNull(shadowOf(cancelled).nextStartedActivity)
    }
}
