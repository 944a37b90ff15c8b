/*
 * Calls the gallery view model directly on rows inserted into a media store provider registered
 * for the test. loadImages is a suspend call run with runBlocking and returns the images newest
 * first, leaving out any added before a cutoff day. The position reported through onItemSelected
 * depends on the mode: an image's index plus two source cells in single mode, plus one in
 * multi-select, while updateSelection reports indexes in the list it is given.
 */
package app.gallery.picker

import android.content.ContentValues
import android.provider.MediaStore
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import picker.gallery.items.ExternalSourceType
import picker.gallery.items.GalleryPickerItem
import picker.gallery.items.SourcePickerItem
import stubs.media.MediaStoreProvider

@RunWith(RobolectricTestRunner::class)
class GalleryPickerViewModelTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh view model.
     */
    private val viewModel = GalleryPickerViewModel(app)

    @Before
    fun setUp() {
        // Registered before any load, which happens only inside the tests.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }

    private fun insert(name: String, date: LocalDate) = app.contentResolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            // Local midnight in the default time zone, unlike the UTC day count the fragment tests
            // store.
            put(MediaStore.Images.Media.DATE_ADDED, date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond())
        }
    )

    private fun load(): List<GalleryPickerItem> = runBlocking { viewModel.loadImages() }

    @Test
    fun imagesAddedBefore22October1999AreLeftOut() {
        insert("before.jpg", LocalDate.of(1999, 10, 21))
        val onTheDay = insert("on-the-day.jpg", LocalDate.of(1999, 10, 22))
        val later = insert("later.jpg", LocalDate.of(2003, 1, 1))
        // The day before the cutoff is dropped and the cutoff day itself is kept; the remaining
        // two come back newest first.
        assertEquals(listOf(later, onTheDay), load().map { it.contentUri })
    }

    @Test
    fun reportedPositionsCountTheSourceCellsTwoInSingleModeOneInMultiSelect() {
        insert("a.jpg", LocalDate.of(2020, 1, 2))
        insert("b.jpg", LocalDate.of(2020, 1, 1))
        val images = load()
        val reported = ArrayList<Int>()
        viewModel.onItemSelected = { position, _, _, _ -> reported += position }

        // images[1] is the second image; in single mode two source cells come first, so the
        // reported position is 1 + 2 = 3.
        images[1].onResult!!(false)
        viewModel.multiSelect = true
        // In multi-select only one source cell comes first, so the same image reports 1 + 1 = 2.
        images[1].onResult!!(false)
        // A drag over the fragment's cells (one source cell, then the images) reports the same positions.
        viewModel.multiSelect = true
        // images[0] and images[1] sit at indexes 1 and 2 in this list, and those are the positions
        // reported, giving the final 1 and 2.
        viewModel.updateSelection(arrayListOf(SourcePickerItem(ExternalSourceType.GALLERY), images[0], images[1]), 1, 2, 2)
        assertEquals(listOf(3, 2, 1, 2), reported)
    }
}
