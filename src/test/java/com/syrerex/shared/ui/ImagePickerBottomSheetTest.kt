/*
 * Builds the image picker sheet in a host activity, with local services running and only the
 * picker's Koin module loaded. It checks what showTabs does with a list of sources: one page and
 * one tab per source, remote pages carrying their type, and the tab strip hidden when only one
 * source is left. It also checks the height limit applied by adjustHeight. The test calls
 * setupPager with the activity's fragment manager before any showTabs call.
 */
package com.syrerex.shared.ui

import org.robolectric.annotation.Config
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.gallery.picker.GalleryPickerFragment
import app.picker.remote.RemoteImageFragment
import com.google.android.material.tabs.TabLayout
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_remote.data.RemoteImageType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import picker.gallery.items.ImageSource
import picker.hostSheet
import picker.pickerModule
import stubs.server.LocalServices

@RunWith(RobolectricTestRunner::class)
// The parts under test set up their own container and data, without the program's start.
@Config(application = android.app.Application::class)
class ImagePickerBottomSheetTest {

    @Before
    fun setUp() {
        LocalServices.start()
        // Koin refuses a second start, so any container left over from another test is stopped
        // first.
        stopKoin()
        startKoin { androidContext(RuntimeEnvironment.getApplication()); modules(pickerModule()) }
    }

    @After
    fun tearDown() {
        // Stopping Koin here keeps the picker module out of later tests.
        stopKoin()
    }

    @Test
    fun showsATabForEachSourceAskedAndHidesTheStripForOne() {
        val (activity, sheet) = hostSheet()
        sheet.setupPager(activity.supportFragmentManager)
        sheet.showTabs(listOf(ImageSource.REMOTE_BACKGROUND, ImageSource.REMOTE_OVERLAY, ImageSource.REMOTE_OBJECT, ImageSource.GALLERY), null, null, null)
        val pager = activity.findViewById<ViewPager>(R.id.image_picker_view_pager)
        // instantiateItem asks the adapter for each page, so the test sees the fragments without
        // swiping through the pager.
        val pages = (0 until pager.adapter!!.count).map { pager.adapter!!.instantiateItem(pager, it) }
        assertEquals(
            listOf(RemoteImageType.BACKGROUND, RemoteImageType.OVERLAY, RemoteImageType.OBJECT),
            pages.filterIsInstance<RemoteImageFragment>().map { it.remoteType }
        )
        // The gallery source, listed last, gives the last page.
        assertEquals(GalleryPickerFragment::class.java, pages.last().javaClass)
        val tabs = activity.findViewById<TabLayout>(R.id.image_picker_tabs)
        assertEquals("Gallery", tabs.getTabAt(3)?.text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.image_picker_tabs_wrapper).visibility)

        sheet.showTabs(listOf(ImageSource.GALLERY), null, null, null)
        // The second showTabs replaces the earlier tabs instead of adding to them: four become
        // one.
        assertEquals(1, tabs.tabCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.image_picker_tabs_wrapper).visibility)

        // Half the screen, at most 480dp.
        sheet.adjustHeight()
        val screen = activity.resources.displayMetrics
        // For a screen 1920 px tall at density 3 this is min(960, 1440) = 960; at density 1.5 on
        // the same height it is min(960, 720) = 720.
        assertEquals(minOf(screen.heightPixels / 2, (480 * screen.density).toInt()), activity.findViewById<View>(R.id.image_picker_container).layoutParams.height)
    }
}
