/*
 * Runs the batch editor under Robolectric on PhotoRoomApplication with the local services, feeding
 * it generated pictures and polling for its asynchronous work. One test cuts two pictures into
 * drafts, switches the shown page and closes without keeping anything. The other shares three
 * drafts and reads back every exported stream from the chooser's intent. Polling goes through
 * await, which idles the main looper between checks.
 */
package com.syrerex.features.template_edit.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.syrerex.application.PhotoRoomApplication
import com.syrerex.editorphotoscamera.R
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import picker.useCacheAsTempDirectory
import picker.waitUntil
import stubs.server.LocalServices
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = PhotoRoomApplication::class)
class BatchModeActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServices() {
            LocalServices.start()
        }
    }

    /** A coloured square on white, as a file. */
    private fun picture(name: String, color: Int): Uri {
        // A 120 by 90 white bitmap with a 60 by 50 square of the colour at x 30 to 90 and y 20 to
        // 70. It is written as PNG at quality 100 into the cache directory and returned as a file
        // URI.
        val bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        for (x in 30 until 90) for (y in 20 until 70) bitmap.setPixel(x, y, color)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun await(what: String, done: () -> Boolean) {
        // Polls done every 20 ms, idling the main looper each time so posted work runs, and fails
        // with the given message once 30 seconds have passed.
        val until = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out waiting: $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun eachPictureIsCutOutIntoADraftTheSelectedOneIsShownAndTheDraftIsDeleted() {
        val context = RuntimeEnvironment.getApplication()
        // As My Content resumes a batch: no template, two pictures.
        val intent = EditTemplateActivity.createIntent(context, null, arrayListOf(picture("red.png", Color.RED), picture("blue.png", Color.BLUE)), null)
        val controller = Robolectric.buildActivity(BatchModeActivity::class.java, intent).setup()
        val activity = controller.get()

        // Both drafts must exist once every cell is visible and has stopped loading.
        await("both cells ready") { activity.cellStates.size == 2 && activity.cellStates.all { it.visible && !it.loading } }
        assertTrue(Template.hasCompleteBatchDraft(activity, 0) && Template.hasCompleteBatchDraft(activity, 1))

        activity.selectIndex(1)
        // selectIndex only starts the switch. The page counts as shown when the template's batch
        // index is 1 and the page has stopped loading.
        await("page 2 shown") { activity.getTemplate()?.batchModeIndex == 1 && !activity.loadingPage }
        assertEquals(listOf(false, true), activity.cellStates.map { it.checked })
        // The picture cut out: an object with its mask.
        assertTrue(activity.getTemplate()!!.concepts.any { it.label == ObjectCategory.OBJECT && it.maskFile?.exists() == true })
        assertFalse(activity.isFinishing)

        activity.onCloseClicked()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        await("closed") { activity.isFinishing }
        assertFalse(File(activity.filesDir, "batch_mode").exists())
        controller.pause().stop().destroy()
    }

    @Test
    fun shareAllHandsEveryPicturesDraftToTheChooser() {
        useCacheAsTempDirectory()
        val context = RuntimeEnvironment.getApplication()
        val intent = EditTemplateActivity.createIntent(context, null, arrayListOf(picture("red.png", Color.RED), picture("green.png", Color.GREEN), picture("blue.png", Color.BLUE)), null)
        val activity = Robolectric.buildActivity(BatchModeActivity::class.java, intent).setup().get()
        await("three cells ready") { activity.cellStates.size == 3 && activity.cellStates.all { it.visible && !it.loading } }

        activity.findViewById<View>(R.id.batch_mode_share).performClick()
        await("share sheet") { activity.supportFragmentManager.fragments.any { it is ShareBottomSheetFragment && it.view != null } }
        activity.supportFragmentManager.fragments.filterIsInstance<ShareBottomSheetFragment>().single().requireView().findViewById<View>(R.id.share_bottom_sheet_more).performClick()
        var chooser: Intent? = null
        // The button answers after its release animation, on the main looper's clock.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
        val shared = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.action)
        // Each draft's export, readable by the app that is picked.
        assertEquals(listOf(true, true, true), shared.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { uri -> context.contentResolver.openInputStream(uri)!!.use { it.read() != -1 } })
    }
}
