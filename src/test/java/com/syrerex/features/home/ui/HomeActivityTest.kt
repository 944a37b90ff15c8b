/*
 * Starts the app as a user would, through the Application and then the launcher's HomeActivity,
 * with LocalServices started once for the class. Each test waits with waitUntil for the screens to
 * settle, reads visible texts or template cards, and follows taps into the activities they start.
 * Those activities are built with Robolectric, and their results are handed back to the starting
 * screen by hand with receiveResult. The tests cover start-up, the update video, home's categories
 * and buttons, a custom size, editor saves reaching the backend, refresh and retry, the start
 * button's motion, tabs and the picker, and a picked photo becoming a layer.
 */
package com.syrerex.features.home.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.provider.MediaStore
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import app.billing.SubscriptionManager
import app.imageutil.dpToPx
import app.template.sync.FontManager
import app.template.sync.TemplateSyncManager
import com.adjust.sdk.Adjust
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.revenuecat.purchases.Purchases
import com.shared.network.interceptor.RequestInterceptor
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.feature_video.ui.FeatureVideoActivity
import com.syrerex.features.home.ui.templatelist.TemplateListFragment
import com.syrerex.features.image_scan.ImageScanActivity
import com.syrerex.features.template_edit.ui.EditTemplateActivity
import com.syrerex.features.template_edit.ui.ToolHandler
import com.syrerex.models.Direction
import com.syrerex.models.Template
import com.syrerex.models.User
import com.syrerex.shared.ui.PhotoRoomAnimatedButton
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import picker.useCacheAsTempDirectory
import picker.waitUntil
import stubs.media.MediaStoreProvider
import stubs.server.LocalServices
import template.datasource.DataLayer
import template.datasource.deliverCutOffSyncEvent
import template.datasource.LocalTemplateDataSource
import java.io.File

/** The app as a user starts it: the Application, then the launcher, on the local services. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeActivityTest {

    companion object {
        /**
         * Runs once, before any test's Application is created, so the Application's first requests
         * already find the services running.
         */
        @BeforeClass
        @JvmStatic
        fun startServices() {
            LocalServices.start()
        }
    }

    @After
    fun unpaidOnTheLocalServices() {
        // A new store account, unpaid, whatever a test bought; requests to the local services again.
        Purchases.payment = null
        // A new store configuration leaves no purchase from the test behind, and
        // refreshPurchaserInfo(null) then updates SubscriptionManager's subscription state.
        Purchases.configure(RuntimeEnvironment.getApplication(), "test", null)
        SubscriptionManager.refreshPurchaserInfo(null)
        // Started again because some tests send requests elsewhere, as the refresh test does by
        // changing SERVICES_URL.
        LocalServices.start()
    }

    private fun launchController(): ActivityController<HomeActivity> {
        val context = RuntimeEnvironment.getApplication()
        // The launcher intent comes from the manifest, so the test follows the same entry point a
        // user's tap on the icon would.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        deliverCutOffSyncEvent()
        val controller = Robolectric.buildActivity(HomeActivity::class.java, intent).setup()
        // A launch returns only once Portraits shows in the view tree, so callers start from a
        // home screen with the backend's first category loaded.
        waitUntil { texts(controller.get().window.decorView).contains("Portraits") }
        return controller
    }

    private fun launch(): HomeActivity = launchController().get()

    /**
     * Collects texts depth first in child order; an invisible or gone view hides its whole
     * subtree, and unlike StartProgram's version blank texts are kept.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reading the next started intent also removes it, so consecutive calls see consecutive
     * starts.
     */
    private fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    /** The template card [item] of the list's row [row], once its preview is loaded (or blank). */
    private fun card(activity: Activity, row: Int, item: Int): View {
        // There are two levels of RecyclerView: the outer list has one row per category, each
        // holding its own list of template cards, and both are waited for because their views are
        // bound asynchronously.
        val rows = activity.findViewById<RecyclerView>(R.id.home_template_list_recycler_view)
        waitUntil { rows.findViewHolderForAdapterPosition(row) != null }
        val list = rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<RecyclerView>(R.id.home_template_category_template_list)
        waitUntil {
            val card = list.findViewHolderForAdapterPosition(item)?.itemView
            // A card counts as ready when its image view is not visible, as for a blank card, or
            // already has a drawable; a visible view without one is still loading.
            card != null && card.findViewById<ImageView>(R.id.template_item_image).let { it.visibility != View.VISIBLE || it.drawable != null }
        }
        return list.findViewHolderForAdapterPosition(item)!!.itemView
    }

    private fun tap(card: View) = card.findViewById<View>(R.id.template_item_image_layout).performClick()

    @Test
    fun startSignsInSetsUpTheUserFontsSyncAndTheContainer() {
        launch()
        // Start-up must have signed someone in, so the user identifier holds a non-empty value.
        assertTrue(User.identifier.value!!.isNotEmpty())
        assertNotNull(Adjust.getConfig())
        val fonts = GlobalContext.get().get<FontManager>()
        // searchFonts suspends, so each try runs it under runBlocking until the font manager finds
        // DejaVu Sans; the three callbacks passed do nothing.
        waitUntil { runBlocking { fonts.searchFonts("DejaVu Sans", { false }, {}, {}) }.isNotEmpty() }
        // The start-up sync must reach Synced within waitUntil's limit.
        waitUntil { TemplateSyncManager.SyncEvents.syncEvents.value is TemplateSyncManager.Synced }
    }

    /** A new launch: the process of the earlier one ends, [versions] stored as the earlier install left them, then the Application starts again. */
    private fun relaunch(vararg versions: Pair<String, String>): HomeActivity {
        val app = RuntimeEnvironment.getApplication()
        // The versions go into the params preferences; commit writes them synchronously, so they
        // are stored before the Application starts again.
        val stored = app.getSharedPreferences("params", Context.MODE_PRIVATE).edit()
        versions.forEach { (key, version) -> stored.putString(key, version) }
        stored.commit()
        // onTerminate and then onCreate on the same Application object replay a new process start
        // without a new sandbox.
        app.onTerminate()
        app.onCreate()
        return launch()
    }

    @Test
    fun anUpdateShowsItsFeatureVideoOnceFromTheLauncher() {
        // No update: this version installed and last opened.
        assertNull(shadowOf(relaunch("FirstInstalledVersion" to "2.0.1", "LastOpenedVersion" to "2.0.1")).nextStartedActivityForResult)
        // An install of 1.0.0, last opened at 1.5.0.
        val home = relaunch("FirstInstalledVersion" to "1.0.0", "LastOpenedVersion" to "1.5.0")
        // The video screen is started for a result, so it is found among the starts made for a
        // result, and home later receives that result.
        val video = shadowOf(home).nextStartedActivityForResult
        assertEquals(FeatureVideoActivity::class.java.name, video.intent.component?.className)
        val player = Robolectric.buildActivity(FeatureVideoActivity::class.java, video.intent).setup().get()
        player.findViewById<View>(R.id.feature_video_close).performClick()
        waitUntil { player.isFinishing }
        // The player's result code and intent are handed back to home as Android would do when the
        // player finishes.
        shadowOf(home).receiveResult(video.intent, shadowOf(player).resultCode, shadowOf(player).resultIntent)
        // relaunch() with no pairs keeps the versions the earlier launches left, and this time no
        // video starts.
        assertNull(shadowOf(relaunch()).nextStartedActivityForResult)
    }

    @Test
    fun homeShowsTheBackendCategoriesWithPreviewsAndItsButtonsOpenTheirScreens() {
        val activity = launch()
        // Blank sits next to the two backend categories in the visible texts.
        assertTrue(texts(activity.window.decorView).containsAll(listOf("Portraits", "Products", "Blank")))
        // card() waits for each preview to load.
        // The second portrait is a pro template.
        assertEquals(View.VISIBLE, card(activity, 0, 1).findViewById<View>(R.id.template_item_pro_logo).visibility)
        // card() is called again for the first portrait, which must show no pro logo.
        assertEquals(View.GONE, card(activity, 0, 0).findViewById<View>(R.id.template_item_pro_logo).visibility)

        activity.findViewById<View>(R.id.template_list_top_bar_menu_pro).performClick()
        // Every top-bar button starts its screen directly, and nextStarted consumes each intent,
        // so each check sees only its own start.
        assertEquals("com.syrerex.features.upsell.ui.UpSellActivity", activity.nextStarted()?.component?.className)
        activity.findViewById<View>(R.id.template_list_top_bar_menu_help).performClick()
        assertEquals("com.syrerex.features.help_center.ui.HelpCenterActivity", activity.nextStarted()?.component?.className)

        // The first product card opens the editor directly.
        tap(card(activity, 1, 0))
        assertEquals("com.syrerex.features.template_edit.ui.EditTemplateActivity", activity.nextStarted()?.component?.className)
        // The custom blank template asks an unpaid user to subscribe; a plain one opens the editor.
        tap(card(activity, 2, 0))
        assertEquals("com.syrerex.features.upsell.ui.UpSellActivity", activity.nextStarted()?.component?.className)
        tap(card(activity, 2, 1))
        assertEquals("com.syrerex.features.template_edit.ui.EditTemplateActivity", activity.nextStarted()?.component?.className)
    }

    @Test
    fun aProUserChoosesACustomSizeAndGetsABlankTemplateInTheEditor() {
        val activity = launch()
        Purchases.payment = { true }
        // An offerings error fails the test through the AssertionError; on success the annual
        // package is bought, and with payment returning true the store accepts it.
        SubscriptionManager.fetchOfferings({ throw AssertionError(it) }) { offerings ->
            SubscriptionManager.purchasePackage(activity, offerings.current!!.annual!!, { _, _ -> }, { _, _ -> })
        }
        SubscriptionManager.refreshPurchaserInfo(null)
        // isProActive must already hold before the custom blank card is tapped, so that the tap
        // opens the size screen and not the subscription screen.
        assertTrue(SubscriptionManager.isProActive)

        tap(card(activity, 2, 0))
        val sizeScreen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(TemplateCustomSizeActivity::class.java.name, sizeScreen.intent.component?.className)
        assertEquals(102, sizeScreen.requestCode)
        val size = Robolectric.buildActivity(TemplateCustomSizeActivity::class.java, sizeScreen.intent).setup().get()
        // Width 1200 and height 800 are typed into the fields as text before create is clicked.
        size.findViewById<TextView>(R.id.template_custom_size_width_edit_text).text = "1200"
        size.findViewById<TextView>(R.id.template_custom_size_height_edit_text).text = "800"
        size.findViewById<View>(R.id.template_custom_size_create).performClick()
        waitUntil { size.isFinishing }
        // The size screen's result goes back to home, which must then open the editor.
        shadowOf(activity).receiveResult(sizeScreen.intent, shadowOf(size).resultCode, shadowOf(size).resultIntent)
        assertEquals("com.syrerex.features.template_edit.ui.EditTemplateActivity", activity.nextStarted()?.component?.className)
    }

    @Test
    fun twoTemplatesMadeInTheEditorAndLeftAreTwoOnTheBackend() {
        // A DataLayer of the test's own reads the backend and the local store so the two can be
        // compared at the end.
        val account = DataLayer()
        val home = launchController()
        repeat(2) {
            tap(card(home.get(), 1, 0))
            // Home is paused and stopped before the editor is built, as when a new screen covers
            // it.
            home.pause().stop()
            val editor = Robolectric.buildActivity(EditTemplateActivity::class.java, home.get().nextStarted()).setup()
            // The window's surface, on which the stage draws the template's preview that leaving saves.
            val surface = SurfaceTexture(0)
            editor.get().stageView.setSurfaceTexture(surface)
            editor.get().stageView.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 1080, 1080)
            // The edit below is made only once the editor reports the template as editable.
            waitUntil { editor.get().isTemplateEditable() }
            // An edit: the product sent to the back.
            editor.get().selectConcept(editor.get().getTemplate()!!.concepts[1])
            // ToolHandler runs the tool whose action is named reorder_to_back among the view
            // model's concept actions; first throws if no such tool is listed.
            ToolHandler(editor.get())(editor.get().viewModel.getConceptActions().flatMap { it.tools }.first { it.action.name == "reorder_to_back" })
            editor.get().onBackAction()
            waitUntil { editor.get().isFinishing }
            // As Android orders it: the screen below comes back, then the editor goes.
            editor.pause()
            home.restart().start().resume()
            editor.stop().destroy()
        }
        // Once the program's syncs have ended (none for half a second).
        val sync = GlobalContext.get().get<TemplateSyncManager>()
        // quietSince is reset whenever isSyncing is true, so the wait ends only after 500 ms with
        // no sync seen; a sync seen at 1000 ms moves the earliest end past 1500 ms.
        var quietSince = System.currentTimeMillis()
        account.idleUntil { if (sync.isSyncing) quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince > 500 }
        val backend = runBlocking { account.api.getUserTemplates(account.token, 1, 50, 0, "") }.results
        // Two editor sessions on the same product card must give two backend templates, and the
        // local ids must equal the backend's as sets.
        assertEquals(2, backend.size)
        assertEquals(backend.map { it.id }.toSet(), account.run { account.local.fetchTemplates().await() }.map { it.id }.toSet())
        // Signing out here keeps the editor sessions' account from carrying over into the next
        // test.
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun pullToRefreshReloadsTheEndOfTheListLoadsMoreAndAnErrorOffersARetry() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // setDefaultsAsync replaces all the defaults, so every current value is copied back and
        // only the category page size is set to 1.
        remoteConfig.setDefaultsAsync(remoteConfig.all.mapValues { it.value.asString() } + ("android_template_category_page_size" to "1"))
        val activity = launch()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.template_list_swipe_refresh_layout)
        // SwipeRefreshLayout keeps its listener in the private mListener field; reading it by
        // reflection lets the test fire a refresh without a gesture.
        val onRefresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener

        // One category a page: the first page and the blank category, then the next page and the
        // footer as the list's end shows.
        onRefresh.onRefresh()
        val list = activity.findViewById<RecyclerView>(R.id.home_template_list_recycler_view)
        // Products is the second category, so with one category a page it shows only after the
        // second page has loaded.
        waitUntil { texts(activity.window.decorView).contains("Products") && list.adapter!!.itemCount == 4 }

        // The backend out of reach while signed out, the anonymous sign-in not made (as offline):
        // the sign-in message; retry signs in and reloads.
        System.setProperty(RequestInterceptor.SERVICES_URL, "http://127.0.0.1:1")
        // The Application is itself registered as the auth state listener; removing it stops the
        // sign-out below from being followed by a new anonymous sign-in.
        FirebaseAuth.getInstance().removeAuthStateListener(RuntimeEnvironment.getApplication() as FirebaseAuth.AuthStateListener)
        FirebaseAuth.getInstance().signOut()
        onRefresh.onRefresh()
        val message = activity.findViewById<TextView>(R.id.template_list_error_message)
        waitUntil { activity.findViewById<View>(R.id.template_list_error_layout).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.error_not_authenticated), message.text.toString())
        // Restarting the local services points requests back at them, so the retry can sign in and
        // load.
        LocalServices.start()
        activity.findViewById<View>(R.id.template_list_retry_button).performClick()
        waitUntil { FirebaseAuth.getInstance().currentUser != null && texts(activity.window.decorView).contains("Portraits") }
        // The error layout must go away once the retry has reloaded the list.
        waitUntil { activity.findViewById<View>(R.id.template_list_error_layout).visibility != View.VISIBLE }
    }

    @Test
    fun theStartButtonFollowsADragDownFromRestAndUpFromCompact() {
        val button = launch().findViewById<PhotoRoomAnimatedButton>(R.id.home_template_list_start_button)
        val motion = button.findViewById<MotionLayout>(R.id.photoroom_button_animated_container)
        // A bitmap as large as the motion layout gives each draw, and with it each new progress, a
        // canvas to draw on.
        val frame = Canvas(Bitmap.createBitmap(motion.width, motion.height, Bitmap.Config.ARGB_8888))
        // 256 dp in pixels is the full drag distance: a quarter of it must give progress 0.25, and
        // all of it 1.
        val full = dpToPx(256)
        // Each step of the list's scroll comes in a frame of its own; the layout takes up a new
        // progress as it draws.
        val drag = { direction: Direction, offset: Int -> button.onDrag(direction, offset); motion.draw(frame) }
        // A first DOWN step at offset 0 starts the drag from rest.
        drag(Direction.DOWN, 0)
        drag(Direction.DOWN, full / 4)
        assertEquals(0.25f, motion.progress, 0.01f)
        drag(Direction.DOWN, full)
        assertEquals(1f, motion.progress, 0.01f)
        // From compact, an UP step at the full distance and then one at half the distance must
        // leave progress at 0.5.
        drag(Direction.UP, full)
        drag(Direction.UP, full / 2)
        assertEquals(0.5f, motion.progress, 0.01f)
    }

    @Test
    fun tabsSwitchPagesBackClosesThePickerAndTheBadgeCountsLocalTemplates() {
        val controller = launchController()
        val activity = controller.get()
        val pager = activity.findViewById<ViewPager2>(R.id.home_view_pager)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.home_bottom_navigation)
        navigation.selectedItemId = R.id.tab_my_content
        waitUntil { pager.currentItem == 1 }
        navigation.selectedItemId = R.id.tab_templates
        waitUntil { pager.currentItem == 0 }
        // ViewPager2's FragmentStateAdapter tags each page's fragment with f followed by its item
        // id, and the templates page's fragment must be found under f100.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("f100") is TemplateListFragment)

        // Signed out (anonymous) with a template on the device: the badge shows one.
        assertFalse(navigation.getOrCreateBadge(R.id.tab_my_content).isVisible)
        // One template is saved straight into the local store, bypassing the editor.
        runBlocking { GlobalContext.get().get<LocalTemplateDataSource>().saveTemplateJsonAsync(Template(ArrayList(), Size(800, 600))).await() }
        // Pausing and resuming home makes it count the local templates again, and the badge must
        // then show 1 for the one saved.
        controller.pause().resume()
        waitUntil { navigation.getOrCreateBadge(R.id.tab_my_content).isVisible }
        assertEquals(1, navigation.getOrCreateBadge(R.id.tab_my_content).number)

        val picker = BottomSheetBehavior.from(activity.findViewById<View>(R.id.home_image_picker_bottom_sheet))
        activity.findViewById<View>(R.id.home_template_list_start_button).performClick()
        waitUntil { picker.state == BottomSheetBehavior.STATE_EXPANDED }
        // The first back press only hides the picker and keeps home open; the second finishes the
        // activity.
        activity.onBackPressed()
        waitUntil { picker.state == BottomSheetBehavior.STATE_HIDDEN }
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPhotoPickedWithTheStartButtonIsScannedShownInTheCardsAndOpensInTheEditorAsALayer() {
        // A MediaStore provider is registered under the MediaStore authority so that the gallery
        // picker can query the inserted image.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        useCacheAsTempDirectory()
        RuntimeEnvironment.getApplication().contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "red-apple.png")
                put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                // DATA holds the absolute path of the image file under the project's stub data,
                // resolved from the working directory.
                put(MediaStore.Images.Media.DATA, File("stubs/data/services/images/red-apple.png").absolutePath)
            }
        )
        val activity = launch()
        activity.findViewById<View>(R.id.home_template_list_start_button).performClick()
        // The inserted photo is taken from position 2 of the gallery list.
        val gallery = { activity.findViewById<RecyclerView>(R.id.gallery_picker_recycler_view)?.findViewHolderForAdapterPosition(2) }
        waitUntil { gallery() != null }
        gallery()!!.itemView.findViewById<View>(R.id.image).performClick()
        // peekNextStartedActivity leaves the intent queued, so nextStarted can still take it on
        // the next line.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val scan = activity.nextStarted()!!
        assertEquals("com.syrerex.features.image_scan.ImageScanActivity", scan.component?.className)

        // The scan cuts the apple out; the cards are drawn again with it, and a tap opens the editor.
        ShadowChoreographer.setPaused(true)
        val scanned = Robolectric.buildActivity(ImageScanActivity::class.java, scan).setup().get()
        waitUntil { scanned.isFinishing }
        ShadowChoreographer.setPaused(false)
        val card = card(activity, 0, 0)
        waitUntil { card.findViewById<ImageView>(R.id.template_item_image).drawable != null }
        tap(card)
        val opened = activity.nextStarted()!!
        assertEquals(EditTemplateActivity::class.java.name, opened.component?.className)
        val editor = Robolectric.buildActivity(EditTemplateActivity::class.java, opened).setup().get()
        // The editor's stage needs a surface before the template becomes editable.
        editor.stageView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 1080)
        waitUntil { editor.isTemplateEditable() }
        val template = editor.getTemplate()!!
        // The cut-out took the place of the template's photo.
        val apple = template.concepts.single { it.codedConcept.wasReplaced }
        // The cut-out's source file must lie in its concept's folder inside the template's
        // directory.
        assertEquals(File(template.getDirectory(editor), apple.dirName), apple.sourceFile!!.parentFile)
        assertEquals(Size(256, 256), apple.sourceSize)
        // The mask is loaded twice and must match the 256×256 source size in both width and
        // height.
        assertEquals(apple.sourceSize, Size(apple.loadMaskBitmap().width, apple.loadMaskBitmap().height))
    }
}
