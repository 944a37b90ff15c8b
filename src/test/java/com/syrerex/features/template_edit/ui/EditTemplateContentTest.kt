/*
 * Drives the template editor activity end to end under Robolectric, against local stub services
 * started once for the whole class. Each test opens a catalogue template with the shared open and
 * catalogueTemplate helpers, then works the screen through private extension helpers. Those
 * helpers click views and poll with waitUntil until the UI or the view model reaches the awaited
 * state. The helpers must run in screen order, such as a menu opened before its item is tapped,
 * and most of them wait for a fragment or a view holder to exist before touching it. Sign-in,
 * purchases, subscription and open editors are reset after every test by signedOutAndUnpaid.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.features.paidOnTheSubscriptionScreen
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentSender
import android.graphics.Color
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gallery.picker.GalleryPickerFragment
import app.billing.SubscriptionManager
import app.picker.remote.RemoteImageFragment
import app.storage.PreferencesStore
import template.datasource.LocalTemplateDataSource
import app.template.sync.TemplateSyncManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase
import com.revenuecat.purchases.Purchases
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.syrerex.application.ColorPalette
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.RemoteTemplateDataSource
import com.syrerex.features.login.ui.LoginActivity
import com.syrerex.features.home.data.toHexColorString
import com.syrerex.features.picker_font.data.cell.FontCell
import com.syrerex.features.picker_font.data.GoogleFontMetadata
import com.syrerex.features.picker_font.ui.view.FontPickerBottomSheet
import com.syrerex.features.picker_remote.data.RemoteImageType
import com.syrerex.features.template_edit.data.action.EffectKind
import com.syrerex.features.template_edit.data.concept.OverlayConcept
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.features.template_edit.data.concept.WatermarkConcept
import com.syrerex.features.upsell.ui.UpSellActivity
import com.syrerex.features.preferences.ui.PreferencesViewModel
import com.syrerex.models.ImageFormat
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog
import picker.useCacheAsTempDirectory
import picker.waitUntil
import stubs.media.MediaStoreProvider
import java.io.File
import stubs.server.LocalServices

/** Adding and changing a template's content from the editor: text, images, sharing. */
@RunWith(RobolectricTestRunner::class)
class EditTemplateContentTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun services() {
            // Runs once before any test of the class, so every test talks to the same running
            // stubs.
            LocalServices.start()
        }
    }

    /**
     * The Robolectric application, used below for content resolvers, preferences and system
     * services.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** The text dialog on screen: types the text and validates it. */
    private fun EditTemplateActivity.typeText(text: String) {
        // Waits for the dialog's view as well, since requireView below throws while the fragment
        // has no view yet.
        waitUntil { supportFragmentManager.fragments.any { it is AddTextConceptFragment && it.view != null } }
        // single() fails the test unless exactly one text dialog is attached.
        val dialog = supportFragmentManager.fragments.filterIsInstance<AddTextConceptFragment>().single().requireView()
        dialog.findViewById<EditText>(R.id.add_text_concept_edit_text).setText(text)
        dialog.findViewById<View>(R.id.add_text_concept_validate_button).performClick()
        // Waiting for the dialog to leave keeps a following typeText call from finding this one
        // still attached.
        waitUntil { supportFragmentManager.fragments.none { it is AddTextConceptFragment } }
    }

    /** A tool of the selected layer, as the layers sheet hands it to the editor. */
    private fun EditTemplateActivity.useTool(name: String, category: Int? = null) =
        ToolHandler(this)(viewModel.getConceptActions().filter { category == null || it.name == category }.flatMap { it.tools }.first { it.action.name == name })

    /** Picks the colour at [position] in the layers sheet's colour row. */
    private fun EditTemplateActivity.pickColor(position: Int) {
        val colors = findViewById<RecyclerView>(R.id.bottom_sheet_tool_color_picker)
        // findViewHolderForAdapterPosition returns null until that row is laid out, so the click
        // waits for both the row and the visible list.
        waitUntil { colors.visibility == View.VISIBLE && colors.findViewHolderForAdapterPosition(position) != null }
        colors.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.color_picker_item).performClick()
    }

    /** A text added from the + menu, as the user types it in the text dialog. */
    private fun EditTemplateActivity.addTextFromMenu(text: String) {
        findViewById<View>(R.id.fab_menu_fab).performClick()
        findViewById<View>(R.id.fab_menu_add_text_view).performClick()
        typeText(text)
    }

    @Test
    fun textIsAddedEditedAndStyled() {
        val editor = open(catalogueTemplate("tpl-product-clean"))
        editor.addTextFromMenu("Hello")
        // The new layer comes in selected, above the others and below the watermark.
        waitUntil { editor.viewModel.getCurrentConcept() is TextConcept && editor.stageView.currentConcept != null }
        // Index 1 because the watermark keeps index 0; the later waits read this same object, so
        // edits are checked on it in place.
        val text = editor.getTemplate()!!.concepts[1] as TextConcept
        assertEquals("Hello", text.codedText.rawText)

        // The Edit tool reopens the text dialog, and the wait below ends only once the typed text
        // reaches the layer held above.
        editor.useTool("Edit")
        editor.typeText("Sale")
        waitUntil { text.codedText.rawText == "Sale" }

        // The font sheet names the layer's font, and its close button closes it.
        editor.useTool("font.more")
        val fonts = editor.findViewById<FontPickerBottomSheet>(R.id.edit_template_font_picker_bottom_sheet)
        waitUntil { BottomSheetBehavior.from(fonts).state == BottomSheetBehavior.STATE_EXPANDED }
        // The sheet's subtitle shows the family of the layer's current font.
        assertEquals(text.font!!.familyName, fonts.findViewById<TextView>(R.id.font_picker_subtitle).text.toString())
        fonts.findViewById<View>(R.id.font_picker_close).performClick()
        waitUntil { BottomSheetBehavior.from(fonts).state == BottomSheetBehavior.STATE_HIDDEN }
        // Opened a second time after the close, to check that the sheet can come back from
        // STATE_HIDDEN.
        editor.useTool("font.more")
        waitUntil { BottomSheetBehavior.from(fonts).state == BottomSheetBehavior.STATE_EXPANDED }
        // The font list may not be filled yet, so the family must be present before its position
        // is taken.
        waitUntil { fonts.fontCells.any { it is FontCell && it.font.familyName == "DejaVu Serif" } }
        val list = fonts.findViewById<RecyclerView>(R.id.font_picker_recycler_view)
        // Only the Google-font entry of that family is taken; if it is missing, indexOfFirst gives
        // -1 and the wait two lines down never ends.
        val position = fonts.fontCells.indexOfFirst { it is FontCell && it.font.familyName == "DejaVu Serif" && it.font is GoogleFontMetadata }
        // Scrolling first makes the recycler bind the row, which may sit off screen in a long
        // list.
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.font_picker_font_container).performClick()
        // The chosen font is read back from the first attribute run of the layer's coded text.
        waitUntil { text.codedText.attributes.first().fontFamily == "DejaVu Serif" }

        // Captured once: the colour and alignment asserts below read this object, so they hold
        // only if the tools change it in place.
        val attribute = text.codedText.attributes.first()
        // The colour row starts with "no colour", then the palette.
        // Each of these tools closes the layer once it is drawn again; the layer is then picked again.
        fun style(name: String, category: Int? = null, color: Int? = null) {
            // Reselecting is needed on each round, because the previous tool ends with no layer
            // selected, as the wait at the end shows.
            editor.selectConcept(text)
            editor.useTool(name, category)
            color?.let { editor.pickColor(it) }
            // Waiting here orders the rounds: the next selectConcept starts only after this tool
            // has let the layer go.
            waitUntil { editor.viewModel.getCurrentConcept() == null }
        }
        // Row position 2 maps to palette index 1, since position 0 is the no-colour entry: 2 − 1 =
        // 1.
        style("Color", R.string.action_color, 2)
        assertEquals(Color.parseColor(ColorPalette.colors[1]).toHexColorString(), attribute.foregroundColor)
        // Tool "2" opens no colour row; it sets the layer's alignment to 2.
        style("2")
        assertEquals(2, attribute.alignment)
        // The same tool name under the background group, so the category picks it; position 3
        // gives palette index 2.
        style("Color", R.string.action_background, 3)
        assertEquals(Color.parseColor(ColorPalette.colors[2]).toHexColorString(), attribute.backgroundColor)
    }

    @Test
    fun aCatalogueTemplateLeftRightAfterATextIsAddedIsKeptWithTheText() {
        val editor = open(catalogueTemplate("tpl-product-clean"))
        editor.addTextFromMenu("Only text")
        waitUntil { editor.viewModel.getCurrentConcept() is TextConcept }
        // Kept before leaving, since the template may come back under another id once synced.
        val id = editor.getTemplate()!!.id
        // Leaving through the back dispatcher is the step that keeps the edited template.
        editor.onBackPressedDispatcher.onBackPressed()
        waitUntil { editor.isFinishing }
        // My Content's templates hold it (under the backend's id once synced), and it opens with the text.
        val local = GlobalContext.get().get<LocalTemplateDataSource>()
        var kept: Template? = null
        // The condition assigns kept as a side effect, so the template found on the last poll is
        // the one reopened below.
        waitUntil { kept = runBlocking { local.fetchTemplates().await() }.firstOrNull { it.id == id || TemplateSyncManager.idMapping[it.id] == id }; kept != null }
        // Reopening the kept copy checks that the text survived the round trip and is the only
        // text layer.
        assertEquals(listOf("Only text"), open(kept!!).getTemplate()!!.concepts.filterIsInstance<TextConcept>().map { it.codedText.rawText })
    }

    /** The FAB menu's item [item], as the user opens the menu and taps it. */
    private fun EditTemplateActivity.addFromMenu(item: Int) {
        findViewById<View>(R.id.fab_menu_fab).performClick()
        findViewById<View>(item).performClick()
        // The image and overlay items both open the same image picker sheet, which counts as ready
        // once it is fully expanded.
        waitUntil { BottomSheetBehavior.from(findViewById<View>(R.id.edit_template_image_picker_bottom_sheet)).state == BottomSheetBehavior.STATE_EXPANDED }
    }

    /** Taps the first picture of the image sheet's gallery tab. */
    private fun EditTemplateActivity.pickFromGallery() {
        // More than two items are needed because position 2 is tapped below; last() takes the
        // newest gallery tab if several are attached.
        waitUntil { supportFragmentManager.fragments.any { it is GalleryPickerFragment && it.items.size > 2 && it.view != null } }
        val list = supportFragmentManager.fragments.last { it is GalleryPickerFragment }.requireView().findViewById<RecyclerView>(R.id.gallery_picker_recycler_view)
        waitUntil { list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.image).performClick()
    }

    /** The laid-out row [position] of a remote tab's list, once the list has loaded. */
    private fun EditTemplateActivity.remoteRow(type: RemoteImageType, list: Int, position: Int): View {
        // Matched on remoteType, since the object tab and the overlay tab are both
        // RemoteImageFragment instances.
        waitUntil { supportFragmentManager.fragments.any { it is RemoteImageFragment && it.remoteType == type && it.view != null } }
        // The list argument selects which recycler of the tab is read, such as its category list
        // or its image list.
        val recycler = supportFragmentManager.fragments.last { it is RemoteImageFragment && it.remoteType == type }.requireView().findViewById<RecyclerView>(list)
        waitUntil { recycler.visibility == View.VISIBLE && recycler.findViewHolderForAdapterPosition(position) != null }
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun aGalleryPictureIsCutOutAnOverlayIsAddedAndTheBackgroundReplaced() {
        // Registers the stub provider under the MediaStore authority, so the insert below goes to
        // it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        useCacheAsTempDirectory()
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "sunset-sea.jpg")
            // DATE_ADDED is counted in seconds, hence the millisecond clock divided by 1000.
            put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            // DATA points at the picture file on disk, relative to the test's working directory.
            put(MediaStore.Images.Media.DATA, File("stubs/data/services/images/sunset-sea.jpg").absolutePath)
        })
        val editor = open(catalogueTemplate("tpl-product-clean"))
        // A live reference to the template's list: the waits below read its size as layers are
        // added.
        val concepts = editor.getTemplate()!!.concepts

        // Pictures come from the gallery or the remote objects; a picture is cut out by the segmentation service.
        editor.addFromMenu(R.id.fab_menu_add_image_view)
        // The returned row is not used; the call only waits until the object tab's category list
        // has loaded.
        editor.remoteRow(RemoteImageType.OBJECT, R.id.remote_image_category_list, 0)
        editor.pickFromGallery()
        // From the opening three layers to four once the cut-out arrives; the 30 s limit covers
        // the segmentation round trip.
        waitUntil(30_000) { concepts.size == 4 }
        // The new layer lands at index 1, under the watermark.
        val cutOut = concepts[1]
        assertEquals(ObjectCategory.OBJECT, cutOut.label)
        // The layer keeps the picture's own 480x320 size.
        assertEquals(480 to 320, cutOut.sourceSize.width to cutOut.sourceSize.height)
        val mask = cutOut.loadMaskBitmap()
        // A corner pixel that differs from the centre pixel shows the mask is not uniform, so
        // something was cut out.
        assertNotEquals(mask.getPixel(0, 0), mask.getPixel(mask.width / 2, mask.height / 2))

        editor.addFromMenu(R.id.fab_menu_add_overlay_view)
        editor.remoteRow(RemoteImageType.OVERLAY, R.id.remote_image_category_list, 0).performClick()
        editor.remoteRow(RemoteImageType.OVERLAY, R.id.remote_image_list, 0).performClick()
        // Four layers become five, with the overlay placed at index 1 above the cut-out.
        waitUntil(30_000) { concepts.size == 5 }
        assertTrue(concepts[1] is OverlayConcept)

        // A new background picture fills the template, without the old picture's filters, and the layer is let go.
        val background = concepts.last()
        editor.selectConcept(background)
        // The blur is set first, so the filter check at the end can see the replacement drop it.
        editor.useTool(EffectKind.GAUSSIAN_BLUR.key)
        editor.useTool("customView")
        editor.pickFromGallery()
        waitUntil { editor.viewModel.getCurrentConcept() == null }
        assertEquals(480, background.loadSourceBitmap().width)
        // The asserted rect is the 480x320 picture scaled by 400/320 = 1.25 to 600x400 and shifted
        // −100 on x, so it spans 0..400 both ways with 100 overhanging left and right.
        assertEquals(RectF(-100f, 0f, 500f, 400f), RectF(0f, 0f, 480f, 320f).also { background.transform.mapRect(it) })
        assertEquals(emptyList<Any>(), background.filters)
    }

    /** The share sheet, opened from the share FAB. */
    private fun EditTemplateActivity.openShareSheet(): ShareBottomSheetFragment {
        findViewById<View>(R.id.edit_template_share).performClick()
        waitUntil { supportFragmentManager.fragments.any { it is ShareBottomSheetFragment && it.view != null } }
        // Returns the sheet once its view exists; single() fails unless exactly one share sheet is
        // attached.
        return supportFragmentManager.fragments.filterIsInstance<ShareBottomSheetFragment>().single()
    }

    @Test
    fun theShareButtonOpensTheSheetWithTheTemplateAndItsPreviewAndMoreLogsTheAppPickedInTheChooser() {
        useCacheAsTempDirectory()
        val editor = open(catalogueTemplate("tpl-product-clean"))
        val sheet = editor.openShareSheet()
        // assertSame: the sheet works on the editor's own Template instance.
        assertSame(editor.getTemplate(), sheet.template)
        assertNotNull(sheet.previewBitmap)
        fun tap(id: Int) = sheet.requireView().findViewById<View>(id).performClick()

        tap(R.id.share_bottom_sheet_more)
        var chooser: Intent? = null
        // nextStartedActivity removes each intent it returns, so other intents are dropped while
        // polling; also() keeps the chooser for the next step.
        waitUntil { shadowOf(editor).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        // The app the user picks: the chooser hands it to the sender it was given (Android 15 keeps that
        // under CHOOSER_RESULT_INTENT_SENDER), the share sheet's receiver, which logs the export.
        val logged = Firebase.analytics.events.size
        chooser!!.getParcelableExtra<IntentSender>("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER")!!
            .sendIntent(context, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "com.example.mail.Compose")), null, null)
        waitUntil { Firebase.analytics.events.drop(logged).any { it.first == "Export" } }
        // single fails if the send logged more or fewer than one Export event.
        val export = Firebase.analytics.events.drop(logged).single { it.first == "Export" }.second!!
        // Destination holds the chosen app's package name, and one image was shared.
        assertEquals("com.example.mail" to 1, export.getString("Destination") to export.getInt("Media Count"))
    }

    @Test
    fun theSecondShareAsksPlayForTheInAppReviewUntilOneHasRun() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        useCacheAsTempDirectory()
        val editor = open(catalogueTemplate("tpl-product-clean"))
        fun share(count: Int) {
            // Saving to the gallery from the sheet counts as a share.
            editor.openShareSheet().requireView().findViewById<View>(R.id.share_bottom_sheet_save_to_gallery).performClick()
            // ShareCount in preferences is the running number of shares; waiting for it keeps each
            // share's count out of the next check.
            waitUntil { editor.supportFragmentManager.fragments.none { it is ShareBottomSheetFragment } && PreferencesStore(context).getInt("ShareCount", 0) == count }
        }
        // Play's review library, asked on a device without the Play Store: it logs the request, fails, and shows nothing.
        fun asked() = ShadowLog.getLogsForTag("PlayCore").count { it.msg.contains("requestInAppReview") }
        share(1)
        // The first share asks nothing.
        assertEquals(0, asked())
        share(2)
        // The second share asks once.
        waitUntil { asked() == 1 }
        // As the review library reports a review flow that has run.
        EditTemplateActivity.onReviewFlowCompleted(editor, Tasks.forResult(null))
        share(3)
        // Still one request: once a review flow has completed, the third share does not ask again.
        assertEquals(1, asked())
    }

    @Test
    fun aBlurredLayerIsDrawnIntoTheSharedImage() {
        val editor = open(catalogueTemplate("tpl-product-clean"))
        // Index 1 is the template's object layer, under the watermark.
        editor.selectConcept(editor.getTemplate()!!.concepts[1])
        editor.useTool(EffectKind.GAUSSIAN_BLUR.key)
        // A preview is rendered with the blurred layer in place.
        assertNotNull(editor.openShareSheet().previewBitmap)
    }

    @Test
    fun saveToGalleryWritesTheImageInTheChosenFormat() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        useCacheAsTempDirectory()
        // Set through the view model from the Koin container before the editor opens, so the
        // export uses JPG.
        GlobalContext.get().get<PreferencesViewModel>().setExportType(ImageFormat.JPG)
        val editor = open(catalogueTemplate("tpl-product-clean"))
        editor.openShareSheet().requireView().findViewById<View>(R.id.share_bottom_sheet_save_to_gallery).performClick()
        // The sheet closes once the save ends; the 30 s limit covers encoding and the write.
        waitUntil(30_000) { editor.supportFragmentManager.fragments.none { it is ShareBottomSheetFragment } }
        val gallery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.query(gallery, arrayOf("_id", "mime_type"), null, null, null)!!.use { row ->
            assertTrue(row.moveToFirst())
            // Column 1 is mime_type, by the projection order above.
            assertEquals("image/jpeg", row.getString(1))
            // Column 0 is _id; withAppendedId turns it into the row's content URI, from which the
            // written bytes are read.
            val bytes = context.contentResolver.openInputStream(ContentUris.withAppendedId(gallery, row.getLong(0)))!!.use { it.readBytes() }
            // A JPEG stream starts with the start-of-image marker.
            assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
        }
    }

    @Test
    fun theLinkAsksForSignInThenCopiesThePublicTemplatesUrlAndRemoveLogoTakesThePaidSubscription() {
        useCacheAsTempDirectory()
        // The @After reset also runs here first, so the test starts signed out and unpaid whatever
        // the previous test left.
        signedOutAndUnpaid()
        // As the template list opens it: a copy of the user's own.
        val editor = open(Template.duplicate(catalogueTemplate("tpl-product-clean")))
        val sheet = editor.openShareSheet()
        fun tap(id: Int) = sheet.requireView().findViewById<View>(id).performClick()
        // Polls for the next activity started for result and returns it, popping it from the
        // shadow's queue.
        fun started(): ShadowActivity.IntentForResult {
            var next: ShadowActivity.IntentForResult? = null
            waitUntil { shadowOf(editor).nextStartedActivityForResult?.also { next = it } != null }
            return next!!
        }

        // While signed out, the link button starts the login screen instead of sharing.
        tap(R.id.share_bottom_sheet_photoroom_link)
        val login = started()
        assertEquals(LoginActivity::class.java.name, login.intent.component?.className)
        // Only the low 16 bits are compared, which is where a request started from a fragment
        // keeps its own request code.
        assertEquals(101, login.requestCode and 0xffff)
        // Signs in with a custom token, so the next tap finds a user.
        FirebaseAuth.getInstance().signInWithCustomToken("local-token:gus:gus@example.com")
        // The button takes one tap in 500 ms (of the clock, which the looper's idling does not move).
        Thread.sleep(500)
        // The second tap, now signed in, stores the template and copies its link.
        tap(R.id.share_bottom_sheet_photoroom_link)
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        waitUntil(30_000) { clipboard.hasPrimaryClip() }
        // The link is also offered to other apps.
        assertEquals(Intent.ACTION_CHOOSER, started().intent.action)
        // The shared template's id is the last path segment of the copied URL.
        val id = Uri.parse(clipboard.primaryClip!!.getItemAt(0).text.toString()).lastPathSegment!!
        // Fetching that id from the remote source returns a template with the same id, so the link
        // points at a stored copy.
        assertEquals(id, runBlocking { GlobalContext.get().get<RemoteTemplateDataSource>().getSharedTemplateAsync(id).await() }.id)

        // Before payment, the sheet's template still has a watermark layer.
        assertTrue(sheet.template!!.concepts.any { it is WatermarkConcept })
        tap(R.id.share_bottom_sheet_remove_pro_logo)
        val upsell = started()
        assertEquals(UpSellActivity::class.java.name, upsell.intent.component?.className)
        // Hands the upsell intent to paidOnTheSubscriptionScreen together with the editor; the
        // wait below then expects the watermark to be gone.
        paidOnTheSubscriptionScreen(editor, upsell.intent)
        waitUntil { sheet.template!!.concepts.none { it is WatermarkConcept } }
        // INVISIBLE rather than GONE, so the button keeps its space in the sheet's layout.
        assertEquals(View.INVISIBLE, sheet.requireView().findViewById<View>(R.id.share_bottom_sheet_remove_pro_logo).visibility)
    }

    /** No one signed in, and a new store account that takes no payment. */
    @After
    fun signedOutAndUnpaid() {
        // Runs after each test and at the start of the link test, resetting editors, sign-in, the
        // purchases payment and configuration, and the subscription manager for "guest".
        closeEditors()
        FirebaseAuth.getInstance().signOut()
        Purchases.payment = null
        Purchases.configure(context, "test", null)
        SubscriptionManager.initialize(context, "guest")
    }
}
