/*
 * Runs the remote image tabs of the picker sheet against local services and a dependency container
 * built from the picker module, with no app start. setUp starts the services, replaces any running
 * container and resets the purchase account. Each test opens the sheet with the tabs it needs,
 * waits for the tab's view and the list rows to be laid out, then clicks, types or fires result
 * intents. Tests cover category order and pro gating through the subscription screen, search with
 * author credit and the download call, error and retry, clear and back, and keeping the tab kind
 * across view and process recreation.
 */
package app.picker.remote

import org.robolectric.annotation.Config
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.firestore.FirebaseFirestore
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_remote.data.RemoteImageHolder
import com.syrerex.features.picker_remote.data.RemoteImageType
import com.syrerex.features.upsell.ui.UpSellActivity
import com.syrerex.models.ObjectCategory
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import picker.gallery.items.ImageSource
import picker.hostSheet
import picker.pickerModule
import picker.waitUntil
import stubs.server.LocalServices

@RunWith(RobolectricTestRunner::class)
// The parts under test set up their own container and data, without the program's start.
@Config(application = android.app.Application::class)
class RemoteImageFragmentTest {

    /**
     * Set by the single-pick callback in open; each test starts with null since JUnit makes a new
     * instance per test.
     */
    private var picked: Pair<Bitmap, RemoteImageHolder>? = null

    @Before
    fun setUp() {
        LocalServices.start()
        // The container is stopped first because the library refuses to start a second one while
        // one is running.
        stopKoin()
        startKoin { androidContext(RuntimeEnvironment.getApplication()); modules(pickerModule()) }
        // A new store account, unpaid, whatever an earlier test bought.
        com.revenuecat.purchases.Purchases.configure(RuntimeEnvironment.getApplication(), "test", null)
        app.billing.SubscriptionManager.initialize(RuntimeEnvironment.getApplication(), "guest")
    }

    @After
    fun tearDown() {
        // Stops the container so the next test's setUp starts from none.
        stopKoin()
    }

    private fun open(vararg tabs: ImageSource): AppCompatActivity {
        val (activity, sheet) = hostSheet()
        sheet.setupPager(activity.supportFragmentManager)
        // Tabs appear in the order given; the only callback set is the single-pick one.
        sheet.showTabs(tabs.toList(), { bitmap, holder -> picked = bitmap to holder }, null, null)
        return activity
    }

    private fun tab(activity: AppCompatActivity, type: RemoteImageType): View {
        // Waits for the fragment of that kind to exist and have a view, since tabs are created
        // after showTabs returns.
        waitUntil { activity.supportFragmentManager.fragments.any { it is RemoteImageFragment && it.remoteType == type && it.view != null } }
        return activity.supportFragmentManager.fragments.first { it is RemoteImageFragment && it.remoteType == type }.requireView()
    }

    /** The rows of a list once they are laid out. */
    private fun rows(view: View, list: Int, count: Int): List<View> {
        val recycler = view.findViewById<RecyclerView>(list)
        // Waits until the list is shown, holds exactly count items and every row is bound, so the
        // returned rows are real views.
        waitUntil { recycler.visibility == View.VISIBLE && recycler.adapter?.itemCount == count && (0 until count).all { recycler.findViewHolderForAdapterPosition(it) != null } }
        return (0 until count).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun names(view: View, count: Int) =
        rows(view, R.id.remote_image_category_list, count).map { it.findViewById<TextView>(R.id.remote_category_name).text.toString() }

    private fun search(view: View, query: String) = view.findViewById<EditText>(R.id.remote_image_search_bar_edit_text).run {
        setText(query)
        // Fires the search action as the keyboard's search key would, which starts the query for
        // the text just set.
        onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun categoriesByPriorityOpenWithNonProFirstAndAProPickWaitsForTheSubscription() {
        val activity = open(ImageSource.REMOTE_BACKGROUND)
        val view = tab(activity, RemoteImageType.BACKGROUND)
        // The test name ties this order to category priority.
        assertEquals(listOf("Colors", "Studio"), names(view, 2))

        rows(view, R.id.remote_image_category_list, 2)[1].performClick()
        val images = rows(view, R.id.remote_image_list, 2)
        // Opening a category puts its name into the search bar.
        assertEquals("Studio", view.findViewById<EditText>(R.id.remote_image_search_bar_edit_text).text.toString())
        // Only the second image carries the pro mark.
        assertEquals(listOf(View.GONE, View.VISIBLE), images.map { it.findViewById<View>(R.id.pro_logo).visibility })

        // The pro image opens the subscription screen and loads only when that screen returns OK.
        images[1].performClick()
        val upsell = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(UpSellActivity::class.java.name, upsell.component?.className)
        // Running queued main-thread work shows that nothing is picked while the subscription
        // screen is still open.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(picked)
        // Only this OK result lets the pro image load and reach the callback.
        shadowOf(activity).receiveResult(upsell, Activity.RESULT_OK, null)
        waitUntil { picked != null }
        val (bitmap, holder) = picked!!
        assertEquals(256, bitmap.width)
        assertEquals(ObjectCategory.BACKGROUND, holder.model?.label)
        // The mask has the same 256-pixel width as the picked bitmap.
        assertEquals(256, holder.model?.mask?.width)
    }

    @Test
    fun searchesBackgroundsOnUnsplashWithCreditAndDownloadPingAndObjectsOnPixabay() {
        val activity = open(ImageSource.REMOTE_BACKGROUND, ImageSource.REMOTE_OBJECT)
        val backgrounds = tab(activity, RemoteImageType.BACKGROUND)
        // Waits for both categories, so the search starts from a fully loaded tab.
        names(backgrounds, 2)
        search(backgrounds, "sunset sea")
        val photo = rows(backgrounds, R.id.remote_image_list, 1).single()
        assertEquals(View.VISIBLE, backgrounds.findViewById<View>(R.id.remote_image_provider_logo).visibility)
        val credit = photo.findViewById<TextView>(R.id.author)
        assertEquals("Sea Painter", credit.text.toString())
        credit.performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The profile address sits on the local services base URL with referral query parameters
        // added.
        assertEquals("${LocalServices.baseUrl}/@sea_painter?utm_source=ExampleApp&utm_medium=referral", browser.dataString)

        photo.performClick()
        // The pick alone is not enough: the download endpoint must also have been called once for
        // that photo.
        waitUntil { picked != null && LocalServices.unsplashDownloads("sunset-sea") == 1 }
        assertEquals(480, picked!!.first.width)

        // Objects: only transparent pictures match.
        picked = null
        val objects = tab(activity, RemoteImageType.OBJECT)
        search(objects, "nature")
        rows(objects, R.id.remote_image_list, 1).single().performClick()
        waitUntil { picked != null }
        assertEquals(256, picked!!.first.width)
        assertEquals(ObjectCategory.OBJECT, picked!!.second.model?.label)
    }

    @Test
    fun clearBackAndRetryReturnToTheTabsOwnCategories() {
        // The objects tab reads its categories from this file in the directory named by the system
        // property.
        val objectsDocument = File(System.getProperty("stubs.firestore.dir"), "v3/dev_objects.json")
        FirebaseFirestore.getInstance()
        val saved = objectsDocument.readText()
        // With the file removed, loading the objects tab fails and its error view shows.
        objectsDocument.delete()
        try {
            val activity = open(ImageSource.REMOTE_OVERLAY, ImageSource.REMOTE_OBJECT)
            val objects = tab(activity, RemoteImageType.OBJECT)
            waitUntil { objects.findViewById<View>(R.id.remote_image_error_wrapper).visibility == View.VISIBLE }
            objectsDocument.writeText(saved)
            // The file is back before retry, so the retry loads the tab's own category.
            objects.findViewById<View>(R.id.remote_image_retry_button).performClick()
            assertEquals(listOf("Shapes"), names(objects, 1))

            search(objects, "star")
            rows(objects, R.id.remote_image_list, 1)
            // Clearing the search returns to the categories and empties the field.
            objects.findViewById<View>(R.id.remote_image_search_bar_clear).performClick()
            assertEquals(listOf("Shapes"), names(objects, 1))
            assertEquals("", objects.findViewById<EditText>(R.id.remote_image_search_bar_edit_text).text.toString())

            val overlays = tab(activity, RemoteImageType.OVERLAY)
            rows(overlays, R.id.remote_image_category_list, 1)[0].performClick()
            // Waits for the category's two images before checking the title.
            rows(overlays, R.id.remote_image_list, 2)
            val title = overlays.findViewById<TextView>(R.id.remote_image_title)
            assertEquals("Light", title.text.toString())
            overlays.findViewById<View>(R.id.remote_image_title_back).performClick()
            // Back returns to the overlay categories, and the title goes back to the tab name.
            assertEquals(listOf("Light"), names(overlays, 1))
            assertEquals("Overlays", title.text.toString())
            assertEquals(View.GONE, overlays.findViewById<View>(R.id.remote_image_title_back).visibility)
        } finally {
            // Restores the document even when an assertion fails, so later tests still find it.
            objectsDocument.writeText(saved)
        }
    }

    @Test
    fun aRecreatedViewShowsTheCategoriesAgainAndARecreatedPickerKeepsItsKind() {
        val activity = open(ImageSource.REMOTE_OVERLAY)
        assertEquals(listOf("Light"), names(tab(activity, RemoteImageType.OVERLAY), 1))
        // As on a rotation, the retained picker gets a new view.
        val overlays = activity.supportFragmentManager.fragments.filterIsInstance<RemoteImageFragment>().single()
        activity.supportFragmentManager.beginTransaction().detach(overlays).commitNow()
        // Detach and attach keep the fragment instance but destroy and rebuild its view, so the
        // categories must be shown again on the new view.
        activity.supportFragmentManager.beginTransaction().attach(overlays).commitNow()
        assertEquals(listOf("Light"), names(overlays.requireView(), 1))

        // After the process ends, the system makes the picker again from the saved state.
        val saved = Bundle()
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, saved)
        // The new activity is a plain AppCompatActivity with no sheet set up, so the restored
        // fragment's kind can come only from what it saved.
        val restored = Robolectric.buildActivity(AppCompatActivity::class.java).create(saved).get()
        assertEquals(listOf(RemoteImageType.OVERLAY), restored.supportFragmentManager.fragments.filterIsInstance<RemoteImageFragment>().map { it.remoteType })
    }
}
