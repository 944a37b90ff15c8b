/*
 * Exercises the My Content tab of HomeActivity under Robolectric, against stub services started
 * once for the class. It covers list order, sync icons, pull to refresh, the lock on templates
 * past the tenth and its paid unlock, and opening templates in the editor. It also covers renames
 * and duplicates pulled from the backend, selection mode, the long-press sheet, batch mode and the
 * header buttons. A test seeds templates with saved, optionally pushes them with pushed, opens the
 * tab with open, and waits with shown before acting. Helpers such as item, cell and first measure
 * and lay out the RecyclerView by hand so view holders exist for the positions they ask for. The
 * After method destroys the activity and resets sign-in and purchases, so no state carries into
 * the next test.
 */
package com.syrerex.features.home.ui.mycontent

import com.syrerex.features.paidOnTheSubscriptionScreen
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.android.controller.ActivityController
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.billing.SubscriptionManager
import app.storage.PreferencesStore
import app.template.sync.TemplateSyncManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.revenuecat.purchases.Purchases
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.cell.MyContentTemplateItem
import com.syrerex.features.home.ui.HomeActivity
import com.syrerex.features.login.ui.LoginActivity
import com.syrerex.features.preferences.ui.PreferencesActivity
import com.syrerex.features.template_edit.ui.BatchModeActivity
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.features.template_edit.ui.EditTemplateActivity
import com.syrerex.features.template_edit.ui.ToolHandler
import com.syrerex.features.upsell.ui.UpSellActivity
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import com.syrerex.models.User
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import picker.waitUntil
import stubs.server.LocalServices

@RunWith(RobolectricTestRunner::class)
class HomeMyContentFragmentTest {
    companion object {
        /**
         * Starts the stub backend once, before any test of the class runs.
         */
        @BeforeClass @JvmStatic fun services() { LocalServices.start() }
    }

    private val data = MyContentScreens()
    private lateinit var screen: ActivityController<HomeActivity>
    /**
     * Read through the controller on each use, so it follows whichever activity the latest open
     * built.
     */
    private val home get() = screen.get()
    private lateinit var fragment: HomeMyContentFragment

    /** No one signed in, and a new store account, unpaid, whatever was bought. */
    @After fun signedOutAndUnpaid() {
        // The guard covers tests that fail before open has run; the activity is destroyed before
        // sign-in and purchases are reset.
        if (::screen.isInitialized) screen.pause().stop().destroy()
        data.settled()
        FirebaseAuth.getInstance().signOut()
        // Clears any payment handler a test installed, so a later purchase is not granted by
        // default.
        Purchases.payment = null
        Purchases.configure(data.context, "test", null)
        // The subscription state starts again for "guest", undoing the signed-in initialisation
        // the batch mode test makes.
        SubscriptionManager.initialize(data.context, "guest")
    }

    private fun open(): HomeMyContentFragment {
        screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home.findViewById<BottomNavigationView>(R.id.home_bottom_navigation).selectedItemId = R.id.tab_my_content
        // Switching tabs adds the fragment asynchronously, so the looper runs until the fragment
        // under this tag has a view.
        data.idleUntil { home.supportFragmentManager.findFragmentByTag("f101")?.view != null }
        fragment = home.supportFragmentManager.findFragmentByTag("f101") as HomeMyContentFragment
        return fragment
    }

    /** A button's click as the user makes it (PhotoRoomButton delivers it after its 200 ms release). */
    private fun press(id: Int) { view(id).performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) }
    /**
     * Looks only inside the fragment's view; requireView throws if the fragment has none yet.
     */
    private fun view(id: Int): View = fragment.requireView().findViewById(id)
    private val list get() = view(R.id.my_content_templates) as RecyclerView
    /**
     * The cast fails if the fragment's list holds anything but template items.
     */
    private fun cells() = fragment.templates.map { it as MyContentTemplateItem }
    /** [count] templates listed, once the syncs that opening the screen and its actions start are over. */
    private fun shown(count: Int) {
        data.settled()
        // The child count caps at 4: with 12 templates it waits for at least 4 attached rows, with
        // 1 for one row, and with 0 for none.
        data.idleUntil { cells().size == count && list.childCount >= minOf(count, 4) }
    }
    private fun item(position: Int, id: Int): View {
        // measure(0, 0) passes unspecified specs, and a 20000 px tall layout attaches holders for
        // many positions; the !! throws if the asked position still has none.
        list.measure(0, 0); list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }
    /** The cell at [position] as the screen lays it out, once its preview shows and the loads that its binds started have ended. */
    private fun cell(position: Int): View {
        list.scrollToPosition(position)
        // Waits at least 500 ms even if the preview is already drawn, so loads started by the
        // binds can end before the cell is used.
        val quietAt = System.currentTimeMillis() + 500
        waitUntil { System.currentTimeMillis() > quietAt && list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ImageView>(R.id.my_content_template_item_image)?.drawable != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }
    /** A pull on the list, as the refresh layout hands it on. */
    private fun pull() {
        val refresh = view(R.id.my_content_swipe_refresh_layout) as SwipeRefreshLayout
        // Reads the layout's private mListener by reflection and calls it, giving the fragment a
        // refresh without any touch gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
    private fun localTemplates() = data.run { data.local.fetchTemplates().await() }
    /**
     * Blocks the test thread on the backend call and keeps only the returned results.
     */
    private fun remoteTemplates() = runBlocking { data.api.getUserTemplates(data.token, 1, 50, 0, "") }.results
    private fun started() = shadowOf(home).nextStartedActivity
    /** Syncs until the backend holds the [count] templates under the ids they have here: a sync asked for while the program's start runs one is dropped. */
    private fun pushed(count: Int) {
        // At most three rounds, each returning early once the backend count and both id sets
        // match; after three rounds it returns without failing.
        repeat(3) {
            if (remoteTemplates().size == count && localTemplates().map { it.id }.toSet() == remoteTemplates().map { it.id }.toSet()) return
            // Waits for a running sync to end before asking for another, since a sync asked for
            // during one is dropped.
            data.idleUntil { !data.sync.isSyncing }
            data.sync()
        }
    }
    /**
     * The 2 ms sleep keeps consecutive saves apart in time, so saving "Old" then "New" lists them
     * as New, Old.
     */
    private fun saved(vararg names: String) = names.forEach { data.savedTemplate(it); Thread.sleep(2) }

    @Test
    fun listsTheTemplatesNewestFirstAndPullToRefreshSyncs() {
        saved("Old", "New")
        open()
        shown(2)
        assertEquals(listOf("New", "Old"), cells().map { it.template.name })

        saved("Newest")
        // Pausing and resuming makes the tab reload and pick up "Newest".
        screen.pause().resume()
        shown(3)
        assertEquals("Newest", cells()[0].template.name)
        val syncIcons = { (0..2).map { item(it, R.id.my_content_template_item_sync_icon).visibility } }
        // Only the newest template, position 0, shows its sync icon.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), syncIcons())

        pull()
        // After the pull, every template must reach SYNCED; then all three icons are gone and the
        // backend holds all three names.
        data.idleUntil { cells().all { it.template.remoteState == Template.RemoteState.SYNCED } }
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), syncIcons())
        assertEquals(setOf("New", "Old", "Newest"), remoteTemplates().map { it.name }.toSet())
    }

    @Test
    fun fromTheEleventhTemplateOnANonProUsersTemplatesAreLockedAndAPaidUnlockOpensThem() {
        // Saves T0 to T11, so T11 is newest and listed at position 0.
        saved(*Array(12) { "T$it" })
        open()
        shown(12)
        // Positions 10 and 11, the eleventh and twelfth templates, carry the deletable flag;
        // position 9 does not.
        assertEquals(listOf(false, true, true), listOf(9, 10, 11).map { cells()[it].deletable })
        cell(10).findViewById<View>(R.id.my_content_template_item_image_layout).performClick()
        // A tap on a locked template starts the upsell screen for a result, and that request is
        // kept for faking the payment below.
        val upsell = shadowOf(home).nextStartedActivityForResult
        assertEquals(UpSellActivity::class.java.name, upsell.intent.component?.className)
        press(R.id.my_content_unlock_templates)
        assertEquals(UpSellActivity::class.java.name, started().component?.className)

        // The store takes the payment: the subscription screen closes with OK and My Content resumes.
        screen.pause()
        // Between pause and resume, as when the subscription screen closes over the tab.
        paidOnTheSubscriptionScreen(home, upsell.intent)
        screen.resume()
        // After the payment, no cell keeps the deletable flag.
        data.idleUntil { cells().none { it.deletable } }
        assertEquals(View.GONE, view(R.id.my_content_unlock_templates).visibility)
        // Each formerly locked cell shows no lock icon and opens the editor instead of the upsell
        // screen.
        for (position in 10..11) {
            assertEquals(View.GONE, cell(position).findViewById<View>(R.id.my_content_template_item_lock_icon).visibility)
            cell(position).findViewById<View>(R.id.my_content_template_item_image_layout).performClick()
            assertEquals(EditTemplateActivity::class.java.name, shadowOf(home).nextStartedActivityForResult.intent.component?.className)
        }
    }

    @Test
    fun aTapOpensTheTemplateInTheEditorAndTheListScrollsToTopOnReturn() {
        saved(*Array(8) { "T$it" })
        open()
        shown(8)
        item(0, R.id.my_content_template_item_image_layout).performClick()
        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(EditTemplateActivity::class.java.name, request.intent.component?.className)
        // Only the low 16 bits are compared, since they hold the request code the fragment itself
        // passed.
        assertEquals(1002, request.requestCode and 0xffff)

        list.scrollToPosition(7)
        // Scrolling to the last of 8 templates moves the first visible position past 0.
        data.idleUntil { first() > 0 }
        assertTrue(first() > 0)
        screen.pause()
        // Delivers RESULT_OK for the editor request while the tab is paused, as on a real return.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null)
        screen.resume()
        // On return the list must be back at position 0.
        data.idleUntil { first() == 0 }
        assertEquals(0, first())
    }

    /** The editor that a tap on the template at [position] opens, once its template is on the stage. */
    private fun openInTheEditor(position: Int = 0): ActivityController<EditTemplateActivity> {
        cell(position).findViewById<View>(R.id.my_content_template_item_image_layout).performClick()
        screen.pause()
        // Builds the editor from the intent the tap started, with the home activity paused as if
        // covered by it.
        val editor = Robolectric.buildActivity(EditTemplateActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent).setup()
        // Reports an 80 by 60 surface as available by hand, which lets the stage set up the
        // template.
        editor.get().stageView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 80, 60)
        // Further edits wait until the editor reports the template as editable.
        waitUntil { editor.get().isTemplateEditable() }
        return editor
    }

    @Test
    fun aTextLayerHasItsSizeWhenItsTemplateIsLeftAndOpenedAgain() {
        saved("Mine")
        open()
        shown(1)
        val editor = openInTheEditor().get()
        editor.addTextConcept("Hello")
        waitUntil { editor.viewModel.getCurrentConcept() is TextConcept }
        // Brought to the front (an edit, so leaving saves the template).
        ToolHandler(editor)(editor.viewModel.getConceptActions().flatMap { it.tools }.first { it.action.name == "reorder_to_front" })
        // The text concept's source rectangle, mapped through its transform, gives its box on the
        // stage; RectF equality later compares all four floats exactly.
        fun EditTemplateActivity.textBox() = getTemplate()!!.concepts.first { it is TextConcept }
            .let { text -> RectF(0f, 0f, text.sourceSize.width.toFloat(), text.sourceSize.height.toFloat()).also { text.transform.mapRect(it) } }
        val box = editor.textBox()
        // Leaving after the reorder edit saves the template, and the test waits for the editor to
        // finish.
        editor.onBackAction()
        waitUntil { editor.isFinishing }

        // My Content again, another day.
        screen.stop().destroy()
        // A new HomeActivity, built after the old one was destroyed, must load the saved template.
        open()
        shown(1)
        assertEquals(box, openInTheEditor().get().textBox())
    }

    @Test
    fun aTemplateRenamedOnAnotherDeviceOpensWithItsNewNameOncePulled() {
        saved("Sunset portrait")
        // The template needs a backend id before the backend copy can be renamed.
        pushed(1)
        open()
        shown(1)
        // Waits for the cell's preview and its loads before the backend changes.
        cell(0)
        val renamed = remoteTemplates().single().apply { name = "Renamed on tablet" }
        // The rename is made on the backend only; the local copy keeps "Sunset portrait" until the
        // pull.
        runBlocking { data.api.updateTemplate(data.token, renamed.id, renamed) }
        pull()
        data.idleUntil { cells().single().template.name == "Renamed on tablet" }
        val editor = openInTheEditor()
        assertEquals("Renamed on tablet", editor.get().getTemplate()!!.name)
        editor.pause().stop().destroy()
    }

    @Test
    fun aTemplatePulledFromAnotherDeviceDuplicatesUploadsAndOpensWithItsIdAndName() {
        saved("Mine")
        pushed(1)
        val mine = remoteTemplates().single()
        // Another device of the same account: the template comes from the backend.
        data.run { data.local.deleteTemplatesDirectory().await() }
        // With the local directory gone and lastSyncDate cleared, the sync that follows brings the
        // template back from the backend, as on a second device.
        User.lastSyncDate = null
        data.sync()
        open()
        shown(1)

        // Offline, its files out of reach: no copy is made.
        val zip = File(System.getProperty("stubs.storage.dir")).walk().single { it.isFile && it.path.endsWith(mine.assetsPath) }
        // The asset zip is renamed to a ".kept" sibling, which puts the files out of reach.
        val kept = File(zip.path + ".kept")
        zip.renameTo(kept)
        try {
            sheetAction(R.id.template_action_duplicate)
            val quietAt = System.currentTimeMillis() + 2000
            // Waits up to 2 seconds, or less if a copy appears, and then expects none.
            data.idleUntil { System.currentTimeMillis() > quietAt || localTemplates().size > 1 }
            assertEquals(1, localTemplates().size)
        } finally {
            // Restored in finally, so the files are back even if the assertion fails.
            kept.renameTo(zip)
        }

        // With the files back, the duplicate goes through and both templates reach the backend.
        sheetAction(R.id.template_action_duplicate)
        data.idleUntil { remoteTemplates().size == 2 }
        shown(2)
        // The original is found by id, since the duplicate also sits in the list.
        val editor = openInTheEditor(cells().indexOfFirst { it.template.id == mine.id })
        // The pulled template keeps the backend's id and name in the editor.
        assertEquals(mine.id to mine.name, editor.get().getTemplate()!!.let { it.id to it.name })
        editor.get().onBackAction()
        waitUntil { editor.get().isFinishing }
        // The home activity is resumed before the editor is destroyed, as on a real return.
        screen.resume()
        editor.pause().stop().destroy()
        shown(2)
        // After the duplicate's upload, local and backend hold the same set of ids.
        assertEquals(remoteTemplates().map { it.id }.toSet(), localTemplates().map { it.id }.toSet())
    }

    /** The first position shown in a 600 px high list. */
    private fun first(): Int {
        // Exact specs of 1080 by 600 make only the top rows fit; minOrNull takes the lowest first
        // position over the grid's spans, and the !! fails on an empty list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 600)
        return (list.layoutManager as StaggeredGridLayoutManager).findFirstVisibleItemPositions(null).minOrNull()!!
    }

    @Test
    fun selectCountDeleteAndCancel() {
        saved("A", "B", "C")
        pushed(3)
        open()
        shown(3)
        // The more button on the first cell starts selection mode with that template, C, selected.
        item(0, R.id.my_content_template_item_more).performClick()
        // In selection mode: a long press on the second template, dragged to the third.
        val downTime = SystemClock.uptimeMillis()
        // A down on position 1, then one second of looper time, so the long press fires before the
        // drag.
        touch(MotionEvent.ACTION_DOWN, 1, downTime)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Two moves over position 2 drag the selection on to the third template.
        repeat(2) { touch(MotionEvent.ACTION_MOVE, 2, downTime) }
        touch(MotionEvent.ACTION_UP, 2, downTime)
        // 3 is position 0 from the more button, plus positions 1 and 2 from the drag.
        assertEquals("3", (view(R.id.my_content_toolbar_selection_number) as AppCompatTextView).text)
        // A tap on an already selected template unselects it, so the count drops to 2.
        item(2, R.id.my_content_template_item_image_layout).performClick()
        assertEquals("2", (view(R.id.my_content_toolbar_selection_number) as AppCompatTextView).text)

        // The delete starts only once no sync is running.
        data.idleUntil { !data.sync.isSyncing }
        view(R.id.my_content_toolbar_selection_delete).performClick()
        // Newest first, the list was C, B, A; deleting the selected C and B leaves only A, locally
        // and on the backend.
        data.idleUntil { localTemplates().size == 1 && remoteTemplates().size == 1 }
        assertEquals(listOf("A"), remoteTemplates().map { it.name })
        assertEquals(listOf("A"), cells().map { it.template.name })

        item(0, R.id.my_content_template_item_more).performClick()
        view(R.id.my_content_toolbar_selection_cancel).performClick()
        // Cancel returns the fragment to DEFAULT mode and resets the count to "0".
        assertEquals(HomeMyContentFragment.Mode.DEFAULT, fragment.mode)
        assertEquals("0", (view(R.id.my_content_toolbar_selection_number) as AppCompatTextView).text)
    }

    private fun touch(action: Int, position: Int, downTime: Long) {
        // Called first so the list is laid out and the holder exists for the position.
        item(position, R.id.my_content_template_item_image_layout)
        val target = list.findViewHolderForAdapterPosition(position)!!.itemView
        val x = target.left + target.width / 2f
        val y = target.top + target.height / 2f
        // Every event of the gesture shares downTime and hits the cell's centre, with meta state
        // 0.
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun sheetAction(action: Int) {
        // A long press on the first cell opens the action sheet, found by its tag among the
        // fragment's child fragments.
        item(0, R.id.my_content_template_item_image_layout).performLongClick()
        data.idleUntil { fragment.childFragmentManager.findFragmentByTag("template_actions_bottom_sheet_fragment")?.view != null }
        val sheet = fragment.childFragmentManager.findFragmentByTag("template_actions_bottom_sheet_fragment")!!
        sheet.requireView().findViewById<View>(action).performClick()
    }

    @Test
    fun theLongPressSheetDuplicatesSharesAndDeletes() {
        saved("Mine")
        pushed(1)
        open()
        shown(1)
        // Collaborate copies a link to the clipboard and starts a chooser carrying the same text;
        // the template must also become public on the backend.
        sheetAction(R.id.template_action_collaborate)
        data.idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val link = (home.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(link, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
        assertFalse(remoteTemplates()[0].isPrivate)

        sheetAction(R.id.template_action_duplicate)
        // The duplicate adds a second template locally.
        shown(2)
        assertEquals(2, localTemplates().size)
        sheetAction(R.id.template_action_delete)
        // Delete brings both the list and the backend back to one template.
        shown(1)
        assertEquals(1, remoteTemplates().size)
    }


    @Test
    fun batchModeOpensTheSubscriptionScreenOrThePickerForPro() {
        saved("Mine")
        pushed(1)
        open()
        shown(1)
        sheetAction(R.id.template_action_batch_mode)
        // Without a subscription, batch mode opens the upsell screen.
        assertEquals(UpSellActivity::class.java.name, started().component?.className)

        // Switches to the signed-in uid and installs a payment handler that always succeeds.
        SubscriptionManager.initialize(home, data.uid)
        Purchases.payment = { true }
        var annual: com.revenuecat.purchases.Package? = null
        // A failure callback throws AssertionError, failing the test; annual!! on the next line
        // assumes the offerings callback has already run.
        SubscriptionManager.fetchOfferings({ throw AssertionError(it) }) { annual = it.current!!.annual }
        SubscriptionManager.purchasePackage(home, annual!!, { e, _ -> throw AssertionError(e.message) }, { _, _ -> })
        // Refreshes purchaser info after the purchase, before the second batch mode tap.
        SubscriptionManager.refreshPurchaserInfo(null)
        sheetAction(R.id.template_action_batch_mode)
        val picker = BottomSheetBehavior.from(home.findViewById<View>(R.id.home_image_picker_bottom_sheet))
        // Once the user is pro, batch mode expands the home image picker sheet instead.
        data.idleUntil { picker.state == BottomSheetBehavior.STATE_EXPANDED }
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, picker.state)
        // The template as the sheet was opened on it: its id, or the one it had before the sync renamed it.
        assertTrue(User.templateSourceIdForBatchMode in setOf(cells()[0].template.id, TemplateSyncManager.idMapping[cells()[0].template.id]))
    }

    @Test
    fun signInPreferencesAndBatchDraftButtons() {
        // Stores a batch draft of two image URIs, which the resume button passes on below.
        PreferencesStore(data.context).putString("BatchModeImages", "content://p/1,content://p/2")
        // Signed out, the tab shows the sign-in button with its own title.
        FirebaseAuth.getInstance().signOut()
        open()
        // With no templates listed, shown waits for an empty list.
        shown(0)
        assertEquals(View.VISIBLE, view(R.id.my_content_sign_in).visibility)
        assertEquals(home.getString(R.string.home_my_content_sign_in), view(R.id.my_content_sign_in).findViewById<TextView>(R.id.photoroom_button_title).text.toString())
        press(R.id.my_content_sign_in)
        // Sign-in starts LoginActivity for a result.
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivityForResult.intent.component?.className)
        view(R.id.my_content_toolbar_preferences).performClick()
        assertEquals(PreferencesActivity::class.java.name, started().component?.className)
        press(R.id.my_content_resume_batch_mode_draft)
        val editor = started()
        assertEquals(BatchModeActivity::class.java.name, editor.component?.className)
        // Both stored URIs reach BatchModeActivity in INTENT_BATCH_MODE_IMAGES.
        assertEquals(2, editor.getParcelableArrayListExtra<android.net.Uri>("INTENT_BATCH_MODE_IMAGES")!!.size)
    }
}
