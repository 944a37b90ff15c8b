/*
 * Drives the gallery tab of the picker sheet against a media store provider registered for the
 * test, with rows inserted by hand. Each test inserts images, hosts the sheet, shows the gallery
 * tab with a callback, then waits for the grid to fill before touching cells. In single mode two
 * source cells come first (camera, then system picker), and in the multi-select setup one source
 * cell does. Tests cover newest-first order and single picks, numbered multi-select by taps and
 * long-press drag, results from the camera and system picker, and the block on batch mode without
 * a subscription.
 */
package app.gallery.picker

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.syrerex.editorphotoscamera.R
import java.io.File
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import picker.gallery.items.GalleryPickerItem
import picker.gallery.items.ImageSource
import picker.hostSheet
import picker.useCacheAsTempDirectory
import picker.waitUntil
import stubs.media.MediaStoreProvider

@RunWith(RobolectricTestRunner::class)
class GalleryPickerFragmentTest {

    /**
     * Relative to the test run's working directory; each inserted row's DATA column points at a
     * file in this folder.
     */
    private val pictures = File("stubs/data/services/images")

    @Before
    fun setUp() {
        // From here on, resolver calls on MediaStore URIs in this test reach the test provider,
        // which holds only the rows the test inserts.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        useCacheAsTempDirectory()
        // A new store account, unpaid, whatever an earlier test bought.
        com.revenuecat.purchases.Purchases.configure(RuntimeEnvironment.getApplication(), "test", null)
        // Comes after the configure call, so the manager starts from that new, unpaid account.
        app.billing.SubscriptionManager.initialize(RuntimeEnvironment.getApplication(), "guest")
    }

    /** Adds a picture to the media store as the media scanner would, dated year-01-01. */
    private fun insert(name: String, year: Int): Uri = RuntimeEnvironment.getApplication().contentResolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            // Seconds since the epoch at UTC midnight: a day count of 10 becomes 864000. Later
            // years give larger values, which sets the newest-first order the tests expect.
            put(MediaStore.Images.Media.DATE_ADDED, LocalDate.of(year, 1, 1).toEpochDay() * 86400)
            // An absolute path, so the row points at the same file whatever the current directory.
            put(MediaStore.Images.Media.DATA, File(pictures, name).absolutePath)
        }
    )!!

    /**
     * Reads the whole content behind a URI; use closes the stream, and !! fails the test if the
     * resolver returns no stream.
     */
    private fun bytes(uri: Uri) = RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    private fun gallery(activity: AppCompatActivity): GalleryPickerFragment {
        // More than two items means the source cells plus at least one image in single mode, or at
        // least two images with one source cell, so the grid has loaded.
        waitUntil { activity.supportFragmentManager.fragments.any { it is GalleryPickerFragment && it.items.size > 2 } }
        // single throws if there is no gallery fragment or more than one.
        return activity.supportFragmentManager.fragments.filterIsInstance<GalleryPickerFragment>().single()
    }

    private fun cell(activity: AppCompatActivity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.gallery_picker_recycler_view)
        // A view holder exists for a position only once the list has laid out and bound that row.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun showsTheDeviceImagesNewestFirstAndATapDeliversThePickedImage() {
        val apple = insert("red-apple.png", 2020)
        // The later year puts this image first.
        val sea = insert("sunset-sea.jpg", 2024)
        val (activity, sheet) = hostSheet()
        var picked: Bitmap? = null
        sheet.setupPager(activity.supportFragmentManager)
        // No onImagesPicked: the sheet decodes the picked image and hands over the bitmap.
        sheet.showTabs(listOf(ImageSource.GALLERY), { bitmap, _ -> picked = bitmap }, null, null)

        val fragment = gallery(activity)
        // The camera and gallery source cells, then the images, newest first.
        assertEquals(listOf(sea, apple), fragment.items.drop(2).map { (it as GalleryPickerItem).contentUri })
        // Position 2 is the first image, sunset-sea.jpg, the newest.
        cell(activity, 2).findViewById<View>(R.id.image).performClick()
        waitUntil { picked != null }
        // The bitmap handed over for sunset-sea.jpg is expected at 480 by 320.
        assertEquals(480 to 320, picked!!.width to picked!!.height)
    }

    private fun counter(activity: AppCompatActivity, position: Int) =
        cell(activity, position).findViewById<TextView>(R.id.image_selection_counter).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    private fun touch(list: RecyclerView, action: Int, target: View, downTime: Long) {
        // left and top are relative to the list, so the centre is in the list's own coordinates,
        // as its dispatchTouchEvent expects; a cell at left 0 and 200 wide gives x = 100.
        val x = target.left + target.width / 2f
        val y = target.top + target.height / 2f
        // Each event reuses the gesture's down time with the current time as the event time, so
        // down, moves and up form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    @Test
    fun multiSelectNumbersTheImagesTapsLongPressAndDragAndConfirmDeliversThem() {
        val uris = listOf("red-apple.png", "sunset-sea.jpg", "blue-star.png", "green-tree.png", "forest-path.jpg")
            .mapIndexed { i, name -> insert(name, 2020 - i) }
        val (activity, sheet) = hostSheet()
        var picked: List<Uri>? = null
        sheet.setupPagerWithBackground(activity.supportFragmentManager, true)
        // The second callback takes a list of URIs and fires once, on confirm.
        sheet.showTabs(listOf(ImageSource.GALLERY), null, { picked = it }, null)
        gallery(activity)

        // One source cell (the system picker) before the images in multi-select.
        cell(activity, 1).findViewById<View>(R.id.image).performClick()
        // red-apple (position 1) is selected first and blue-star (position 3) second, so blue-star
        // shows 2.
        cell(activity, 3).findViewById<View>(R.id.image).performClick()
        waitUntil { counter(activity, 3) == "2" }
        cell(activity, 1).findViewById<View>(R.id.image).performClick()
        // Deselecting red-apple renumbers blue-star from 2 to 1, so numbers follow selection order
        // without gaps.
        waitUntil { counter(activity, 3) == "1" }
        assertEquals("", counter(activity, 1))
        // The unselected cell loses the selected background too.
        assertEquals(activity.getColor(R.color.light_grey), (cell(activity, 1).findViewById<View>(R.id.image_background).background as ColorDrawable).color)

        // Long press on the fourth image, then drag to the fifth.
        val list = activity.findViewById<RecyclerView>(R.id.gallery_picker_recycler_view)
        val downTime = SystemClock.uptimeMillis()
        touch(list, MotionEvent.ACTION_DOWN, cell(activity, 4), downTime)
        // Advancing the main looper a full second passes the long-press timeout, so the held touch
        // on position 4 turns into a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        repeat(2) { touch(list, MotionEvent.ACTION_MOVE, cell(activity, 5), downTime) }
        touch(list, MotionEvent.ACTION_UP, cell(activity, 5), downTime)
        waitUntil { counter(activity, 5) == "3" }
        // The drag adds green-tree and forest-path after blue-star, giving positions 3, 4 and 5
        // the numbers 1, 2 and 3.
        assertEquals(listOf("1", "2", "3"), (3..5).map { counter(activity, it) })

        activity.findViewById<View>(R.id.gallery_picker_confirm).performClick()
        waitUntil { picked != null }
        assertEquals(3, picked!!.size)
        // Compared by content, not by URI; zipping in order checks that delivery follows the
        // selection numbers: blue-star, green-tree, forest-path.
        picked!!.zip(uris.subList(2, 5)).forEach { (copy, original) -> assertArrayEquals(bytes(original), bytes(copy)) }
    }

    @Test
    fun theCameraAndGalleryCellsDeliverWhatTheyReturn() {
        val apple = insert("red-apple.png", 2020)
        val sea = insert("sunset-sea.jpg", 2021)
        val (activity, sheet) = hostSheet()
        val picked = ArrayList<List<Uri>>()
        sheet.setupPager(activity.supportFragmentManager)
        // Every delivery is kept, so the camera result and the system picker result can be checked
        // one after the other.
        sheet.showTabs(listOf(ImageSource.GALLERY), null, { picked += it }, null)
        gallery(activity)

        // In single mode position 0 is the camera source cell.
        cell(activity, 0).findViewById<View>(R.id.gallery_external_picker_background).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera app writes its photo where it was asked to.
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(output)!!.use { it.write(File(pictures, "yellow-sun.png").readBytes()) }
        // The result carries no data, so the picker has to read the photo from the output URI it
        // handed to the camera.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        waitUntil { picked.size == 1 }
        assertArrayEquals(File(pictures, "yellow-sun.png").readBytes(), bytes(picked[0].single()))

        // Position 1 is the system picker source cell.
        cell(activity, 1).findViewById<View>(R.id.gallery_external_picker_background).performClick()
        val system = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, system.action)
        // A multi-image result comes as clip data, apple first, then sea.
        val both = ClipData.newRawUri("", apple).apply { addItem(ClipData.Item(sea)) }
        shadowOf(activity).receiveResult(system, Activity.RESULT_OK, Intent().apply { clipData = both })
        waitUntil { picked.size == 2 }
        // ByteArray equality is by identity, so each array becomes a List<Byte>; the order apple,
        // sea must also survive.
        assertEquals(listOf(bytes(apple), bytes(sea)).map { it.toList() }, picked[1].map { bytes(it).toList() })
    }

    @Test
    fun batchModeWithoutASubscriptionIsBlocked() {
        insert("red-apple.png", 2020)
        val (activity, sheet) = hostSheet()
        var blocked = false
        sheet.setupPagerWithBackground(activity.supportFragmentManager, false)
        // The fourth callback records that the sheet blocked the action.
        sheet.showTabs(listOf(ImageSource.GALLERY), null, null) { blocked = true }
        val fragment = gallery(activity)

        val checkbox = activity.findViewById<android.widget.CheckBox>(R.id.gallery_picker_batch_checkbox)
        checkbox.performClick()
        // Checked right after the click with no wait, so the block must run synchronously on the
        // click.
        assertTrue(blocked)
        // The click must leave both the checkbox and the view model out of multi-select.
        assertFalse(checkbox.isChecked || fragment.viewModel.multiSelect)
    }
}
