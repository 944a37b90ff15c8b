/*
 * Exercises the template editor under Robolectric with native graphics and the local services. It
 * opens the editor on a catalogue template, gives its stage a surface and drives it through
 * touches, sheet callbacks and list taps. The top-level helpers are shared with other tests:
 * catalogueTemplate reads a template through the remote data source from Koin, open builds the
 * editor and records its controller, and closeEditors tears down each recorded controller, which
 * the @After here calls.
 */
package com.syrerex.features.template_edit.ui

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.provider.MediaStore
import app.gallery.picker.GalleryPickerFragment
import com.syrerex.features.image_scan.ImageScanActivity
import java.io.File
import picker.useCacheAsTempDirectory
import stubs.media.MediaStoreProvider
import android.os.SystemClock
import android.view.MotionEvent
import android.util.Size
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.slider.Slider
import com.google.firebase.auth.FirebaseAuth
import app.billing.SubscriptionManager
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Purchases
import com.syrerex.features.template_edit.data.action.EffectKind
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.listitems.TemplateSizeItem
import com.syrerex.features.template_edit.ui.view.EditTemplateSizeBottomSheet
import com.syrerex.models.LabeledMask
import com.syrerex.features.home.ui.mycontent.MyContentScreens
import template.datasource.LocalTemplateDataSource
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.RemoteTemplateDataSource
import com.syrerex.features.home.data.getTransformedBounds
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.ui.view.EditTemplateBottomSheet
import com.syrerex.features.upsell.ui.UpSellActivity
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import com.syrerex.shared.ui.Stage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import picker.waitUntil
import stubs.server.LocalServices

/** A template of the backend replacement's catalogue, as the template list gets it. */
internal fun catalogueTemplate(id: String): Template = runBlocking {
    // Fetches every category (null argument), flattens their templates and takes the one with the
    // id; first throws if the catalogue has none.
    GlobalContext.get().get<RemoteTemplateDataSource>().getTemplateCategoriesAsync(null).await()
        .results.values.flatMap { it.templates }.first { it.id == id }
}

/** The editor as the program opens it, once its template is on the stage. */
internal fun open(template: Template = catalogueTemplate("tpl-product-clean")): EditTemplateActivity {
    val controller = Robolectric.buildActivity(EditTemplateActivity::class.java, EditTemplateActivity.createIntent(RuntimeEnvironment.getApplication(), template)).setup()
    // Recorded so closeEditors can release the stage and the activity after the test.
    opened += controller
    val editor = controller.get()
    // The window's surface, which a device gives the stage once it is laid out (here one view pixel a template pixel).
    editor.stageView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), template.size.width, template.size.height)
    // Returns the editor only once isTemplateEditable is true, failing after 30 seconds.
    waitUntil(30_000) { editor.isTemplateEditable() }
    return editor
}

/**
 * Controllers of editors opened by open and by tests that build their own; closeEditors empties
 * it.
 */
private val opened = mutableListOf<ActivityController<EditTemplateActivity>>()

/** Ends the editors [open] gave as a device does when they go: the stage's surface (and its GL thread), then the activity and its window. */
internal fun closeEditors() {
    opened.forEach { it.get().stageView.surfaceTextureListener?.onSurfaceTextureDestroyed(SurfaceTexture(0)); it.close() }
    // Cleared so a later call does not close the same controllers again.
    opened.clear()
}

/** The editor as the program opens it, with the program's start and the local services. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditTemplateActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun services() {
            LocalServices.start()
        }
    }

    private val context = RuntimeEnvironment.getApplication()

    @After
    fun closed() = closeEditors()

    /**
     * Layer labels in the template's concept order, with index 0 first.
     */
    private fun EditTemplateActivity.layers() = getTemplate()!!.concepts.map { it.label }

    private fun EditTemplateActivity.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Stamps the event with the current uptime as both down and event time and no meta state,
        // then spaces it 110 ms from the next event.
        stageView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        Thread.sleep(110)
    }

    /**
     * The concept's bounds in stage pixels: its normalised pixel box mapped through its transform
     * at its source size. Because open gives the stage one view pixel per template pixel, these
     * are the coordinates touch takes.
     */
    private fun Concept.box() = pixelBox.getTransformedBounds(transform, sourceSize.width, sourceSize.height)

    /** Picks the tool named [name] of the selected layer, as the sheet's lists report it: its group, then the tool. */
    private fun EditTemplateActivity.pickTool(name: String) {
        val sheet = findViewById<EditTemplateBottomSheet>(R.id.edit_template_bottom_sheet)
        // The first group holding a tool with that action name; first throws if there is none.
        val group = viewModel.getConceptActions().first { group -> group.tools.any { it.action.name == name } }
        sheet.onToolGroupPicked!!(group)
        // For a single-tool group the group pick alone is enough; only larger groups need the tool
        // picked as well.
        if (group.tools.size > 1) sheet.onToolPicked!!(group.tools.first { it.action.name == name })
        waitUntil { true }
    }

    @Test
    fun aTemplateOpensWithItsLayersAndTheWatermarkForANonProUser() {
        val editor = open()
        // Index 0 is the watermark on top, then the product object, then the background.
        assertEquals(listOf(ObjectCategory.WATERMARK, ObjectCategory.OBJECT, ObjectCategory.BACKGROUND), editor.layers())
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.edit_template_stage).visibility)
    }

    @Test
    fun aSharedTemplatesLinkOpensItWithAllItsLayersAndTheirPictures() {
        // A signed-in account's template, shared as the share sheet does it, once the syncs that
        // the program's start runs for the account have settled.
        val owner = MyContentScreens()
        val saved = owner.savedTemplate("Shared")
        // Each layer's label and source size, to compare with what the link brings back.
        val made = saved.concepts.map { it.label to it.sourceSize }
        val link = owner.run { owner.sync.shareEditTemplateAsync(saved, saved.concepts[0].loadSourceBitmap()).await() }!!
        // Opened on a device that has none of its files.
        owner.run { owner.local.deleteTemplatesDirectory().await() }

        val controller = Robolectric.buildActivity(EditTemplateActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        opened += controller
        val editor = controller.get()
        editor.stageView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 80, 60)
        // Also stops on finishing, so a failed open fails the assertion below instead of timing
        // out.
        waitUntil(30_000) { editor.isTemplateEditable() || editor.isFinishing }
        assertFalse(editor.isFinishing)
        // Layers other than the watermark must match the saved ones in order, label and source
        // size.
        assertEquals(made, editor.getTemplate()!!.concepts.filter { it.label != ObjectCategory.WATERMARK }.map { it.label to it.sourceSize })
        val mask = editor.getTemplate()!!.concepts.first { it.label == ObjectCategory.OBJECT }.loadMaskBitmap()
        // Point (30, 20) inside the object's mask is white and point (5, 5) outside is black, so
        // the mask came through the link.
        assertEquals(listOf(Color.WHITE, Color.BLACK), listOf(mask.getPixel(30, 20), mask.getPixel(5, 5)))
        // Reached only if the assertions pass, since the @After here does not sign out.
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun aTapSelectsALayerWhoseToolsDuplicateReorderAndDeleteItAndTheWatermarkAsksForASubscription() {
        val editor = open()
        // Index 1 is the product, under the watermark at 0.
        val product = editor.getTemplate()!!.concepts[1]
        val box = product.box()
        // A down and an up at the box centre make a tap.
        editor.touch(MotionEvent.ACTION_DOWN, box.centerX(), box.centerY())
        editor.touch(MotionEvent.ACTION_UP, box.centerX(), box.centerY())
        waitUntil { editor.viewModel.getCurrentConcept() == product }

        // The copy is added above the layers, under the watermark, and selected.
        editor.pickTool("duplicate")
        waitUntil { editor.getTemplate()!!.concepts.size == 4 && editor.viewModel.getCurrentConcept() != product }
        val copy = editor.viewModel.getCurrentConcept()!!
        // After duplicate, the copy sits at 1, above the product at 2.
        assertEquals(listOf(copy, product), editor.getTemplate()!!.concepts.subList(1, 3))
        editor.pickTool("reorder_to_back")
        // reorder_to_back moves the copy to 2, just above the background at 3.
        waitUntil { editor.getTemplate()!!.concepts.indexOf(copy) == 2 }
        // The layer list shows the new order: its first row is now the product.
        editor.findViewById<View>(R.id.bottom_sheet_fab_deselect_concept).performClick()
        editor.tapLayerRow(0)
        waitUntil { editor.viewModel.getCurrentConcept() == product }
        editor.selectConcept(copy)
        editor.pickTool("reorder_to_front")
        waitUntil { editor.getTemplate()!!.concepts.indexOf(copy) == 1 }
        // The tool named D0 removes the selected copy, leaving the three original layers.
        editor.pickTool("D0")
        waitUntil { copy !in editor.getTemplate()!!.concepts }
        assertEquals(listOf(ObjectCategory.WATERMARK, ObjectCategory.OBJECT, ObjectCategory.BACKGROUND), editor.layers())

        editor.selectConcept(editor.getTemplate()!!.concepts[0])
        editor.pickTool("D0")
        // For the watermark, a non-pro user gets UpSellActivity started for a result, and the
        // watermark stays at index 0.
        assertEquals(UpSellActivity::class.java.name, shadowOf(editor).nextStartedActivityForResult.intent.component!!.className)
        assertEquals(ObjectCategory.WATERMARK, editor.layers()[0])
    }

    /** Taps the row at [position] of the layer list. */
    private fun EditTemplateActivity.tapLayerRow(position: Int) {
        val layers = findViewById<RecyclerView>(R.id.bottom_sheet_concepts_recycler_view)
        // A row's view holder exists only once the list has laid it out, so the tap waits for it.
        waitUntil { layers.findViewHolderForAdapterPosition(position) != null }
        layers.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.concept_background).performClick()
    }

    @Test
    fun aRowOfTheLayerListSelectsItsLayerWhichADragThenMoves() {
        val editor = open()
        val product = editor.getTemplate()!!.concepts[1]
        editor.tapLayerRow(0)
        waitUntil { editor.viewModel.getCurrentConcept() == product }
        val start = product.box()
        editor.touch(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY())
        editor.touch(MotionEvent.ACTION_MOVE, start.centerX() + 30f, start.centerY() + 20f)
        editor.touch(MotionEvent.ACTION_UP, start.centerX() + 30f, start.centerY() + 20f)
        // X must follow the 30 px move within half a pixel, while Y is only checked to have
        // changed.
        assertEquals(start.centerX() + 30f, product.box().centerX(), 0.5f)
        assertNotEquals(start.centerY(), product.box().centerY(), 0.5f)
    }

    /** Taps the row at [position] of the sheet's tool list, as a finger does. */
    private fun EditTemplateActivity.tapToolRow(position: Int) {
        val list = findViewById<RecyclerView>(R.id.bottom_sheet_concept_tool_groups_recycler_view)
        // Scrolls first, since a view holder exists only for rows laid out on screen.
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun anAdjustSliderSetsTheLayersFilter() {
        val editor = open()
        val product = editor.getTemplate()!!.concepts[1]
        editor.selectConcept(product)
        val groups = editor.viewModel.getConceptActions()
        val adjust = groups.first { group -> group.tools.any { it.action.name == EffectKind.BRIGHTNESS.key } }
        // Both taps use the same list: the first opens the group at its index among the groups,
        // and the second picks brightness at its index inside that group.
        editor.tapToolRow(groups.indexOf(adjust))
        editor.tapToolRow(adjust.tools.indexOfFirst { it.action.name == EffectKind.BRIGHTNESS.key })

        val slider = editor.findViewById<Slider>(R.id.bottom_sheet_tool_slider)
        assertEquals(View.VISIBLE, slider.visibility)
        slider.value = slider.valueTo
        val brightness = product.filters.single { it.name == EffectKind.BRIGHTNESS.key } as FilterAction
        // Pushing the slider to its top value must reach the brightness filter's input getter
        // within 1e-4.
        assertEquals(slider.valueTo, (brightness.input as FilterAction.ControlInput.SliderInput).getter(), 1e-4f)
    }

    @Test
    fun aDragMovesTheShadowOfAPictureAndTheStageThenEditsTheTemplateAgain() {
        val editor = open()
        val product = editor.getTemplate()!!.concepts[1]
        editor.selectConcept(product)
        editor.pickTool(EffectKind.SHADOW_MOVE.key)
        // Picking the shadow tool switches the stage to position editing.
        assertEquals(Stage.Mode.EDIT_POSITION, editor.stageView.mode)
        val offset = (product.filters.single { it.name == EffectKind.SHADOW_MOVE.key } as FilterAction).input as FilterAction.ControlInput.PointInput
        val start = offset.getter()
        val box = product.box()
        // The first move of a drag takes the grab point, the next ones move the shadow.
        editor.touch(MotionEvent.ACTION_DOWN, box.centerX(), box.centerY())
        editor.touch(MotionEvent.ACTION_MOVE, box.centerX() + 10f, box.centerY() + 10f)
        editor.touch(MotionEvent.ACTION_MOVE, box.centerX() + 30f, box.centerY() + 20f)
        editor.touch(MotionEvent.ACTION_UP, box.centerX() + 30f, box.centerY() + 20f)
        // The shadow follows the finger, the layer stays, and a picture's drag opens no font picker.
        assertTrue(offset.getter().x > start.x && offset.getter().y > start.y)
        // The layer's own bounds are unchanged by the drag.
        assertEquals(box, product.box())
        // The stage returns to template editing after the drag ends, and the font picker sheet
        // must then be hidden.
        waitUntil { editor.stageView.mode == Stage.Mode.EDIT_TEMPLATE }
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(editor.findViewById<View>(R.id.edit_template_font_picker_bottom_sheet)).state)
    }

    @Test
    fun theFreeCutOutIsGuidedOnTheStageAndItsManualModeBrushes() {
        val editor = open()
        val product = editor.getTemplate()!!.concepts[1]
        editor.selectConcept(product)
        editor.pickTool(LabeledMask.MaskType.FREE.name)
        val guided = editor.findViewById<View>(R.id.edit_template_edit_mask_interactive_bottom_sheet)
        assertEquals(View.VISIBLE, guided.visibility)
        // FREE opens the guided sheet and the interactive mask mode.
        assertEquals(Stage.Mode.EDIT_MASK_INTERACTIVE, editor.stageView.mode)

        guided.findViewById<View>(R.id.edit_mask_interactive_manual_mode).performClick()
        // Manual mode switches the stage to brush editing; done then returns to template editing
        // and hides that sheet.
        waitUntil { editor.stageView.mode == Stage.Mode.EDIT_MASK }
        val manual = editor.findViewById<View>(R.id.edit_template_edit_mask_bottom_sheet)
        assertEquals(View.VISIBLE, manual.visibility)
        manual.findViewById<View>(R.id.edit_mask_done).performClick()
        waitUntil { editor.stageView.mode == Stage.Mode.EDIT_TEMPLATE }
        assertEquals(View.GONE, manual.visibility)

        // The other presets scan the layer again with their model.
        editor.pickTool(LabeledMask.MaskType.GRAPHICS.name)
        assertEquals(ImageScanActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
    }

    /** Opens the size sheet from its button and taps the size [size], which the stage takes. */
    private fun EditTemplateActivity.previewSize(size: Size): EditTemplateSizeBottomSheet {
        findViewById<View>(R.id.edit_template_resize).performClick()
        val sheet = findViewById<EditTemplateSizeBottomSheet>(R.id.edit_template_edit_template_size_bottom_sheet)
        assertEquals(View.VISIBLE, sheet.visibility)
        waitUntil { findViewById<View>(R.id.edit_template_resize_preview).visibility == View.VISIBLE }
        // Index of the size cell whose width and height match; other cell types and other sizes
        // give false, and a size not in the list gives -1.
        val position = sheet.cells.indexOfFirst { (it as? TemplateSizeItem)?.let { item -> Size(item.width, item.height) == size } == true }
        val list = sheet.findViewById<RecyclerView>(R.id.edit_template_size_recycler_view)
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.template_size_item_view).performClick()
        // The stage's canvas takes the tapped size at once, before done is pressed.
        assertEquals(size, canvasSize)
        return sheet
    }

    @Test
    fun resizingShowsTheSizesDoneAsksForASubscriptionThenResizesForAProUserAndCloseKeepsTheSize() {
        val editor = open()
        val sheet = editor.previewSize(Size(1080, 1920))
        sheet.findViewById<View>(R.id.edit_template_size_done).performClick()
        // The preview is free, but done from a non-pro user starts the upsell for a result.
        assertEquals(UpSellActivity::class.java.name, shadowOf(editor).nextStartedActivityForResult.intent.component!!.className)

        var offerings: Offerings? = null
        // The !! on offerings below relies on this callback having run by the time fetchOfferings
        // returns.
        SubscriptionManager.fetchOfferings({ throw AssertionError(it) }) { offerings = it }
        Purchases.payment = { true }
        try {
            SubscriptionManager.purchasePackage(editor, offerings!!.current!!.annual!!, { e, _ -> throw AssertionError(e.message) }, { _, _ -> })
            // Refreshes purchaser info so the pro state is in place before done is pressed again.
            SubscriptionManager.refreshPurchaserInfo(null)
            sheet.findViewById<View>(R.id.edit_template_size_done).performClick()
            waitUntil { editor.getTemplate()!!.size == Size(1080, 1920) }
            assertEquals(View.GONE, sheet.visibility)
            assertEquals(View.VISIBLE, editor.stageView.visibility)
        } finally {
            // A new store account, unpaid, for the tests after this one.
            Purchases.payment = null
            Purchases.configure(context, "test", null)
            SubscriptionManager.initialize(context, "guest")
        }

        // Closed with its X after a preview, the sheet puts the template's own size back on the stage's canvas too.
        editor.previewSize(Size(1512, 1512)).findViewById<View>(R.id.edit_template_size_fab_close).performClick()
        // sheet is the view found by the same id, now hidden. The canvas returns to the template's
        // resized 1080 by 1920, not the 1512 by 1512 preview.
        assertEquals(View.GONE, sheet.visibility)
        assertEquals(Size(1080, 1920), editor.canvasSize)
    }

    @Test
    fun anEditIsAutosavedAndKeptOnLeaving() {
        val editor = open()
        val product = editor.getTemplate()!!.concepts[1]
        editor.selectConcept(product)
        editor.pickTool("duplicate")
        val local = GlobalContext.get().get<LocalTemplateDataSource>()
        // localUpdatedAt of the stored copy of the open template, read blocking, or null if none
        // is stored.
        fun saved() = runBlocking { local.fetchTemplate(editor.getTemplate()!!.id).await()?.localUpdatedAt }
        val before = saved()
        waitUntil(10_000) { saved() != before } // by the autosave, before leaving
        editor.onBackAction()
        waitUntil { editor.isFinishing }
        // Leaving through back finishes the editor with RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(editor).resultCode)
    }

    @Test
    fun theReplaceablePhotoIsReplacedByAGalleryPictureThroughTheScan() {
        // Registers the stub media store under the MediaStore authority so the gallery picker
        // reads the row inserted below.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        useCacheAsTempDirectory()
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "sunset-sea.jpg")
            put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            // DATA points at a stub image file, resolved against the working directory.
            put(MediaStore.Images.Media.DATA, File("stubs/data/services/images/sunset-sea.jpg").absolutePath)
        })
        val editor = open()
        val photo = editor.viewModel.findReplaceableConcept()!!
        editor.findViewById<View>(R.id.edit_template_replaceable_concept_layout).performClick()
        // More than two items are needed so that position 2, tapped below, exists.
        waitUntil { editor.supportFragmentManager.fragments.any { it is GalleryPickerFragment && it.items.size > 2 && it.view != null } }
        val list = editor.supportFragmentManager.fragments.last { it is GalleryPickerFragment }.requireView().findViewById<RecyclerView>(R.id.gallery_picker_recycler_view)
        waitUntil { list.findViewHolderForAdapterPosition(2) != null }
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.image).performClick()

        // peek leaves the intent queued, so the next line can still take it and check it.
        waitUntil { shadowOf(editor).peekNextStartedActivity() != null }
        assertEquals(ImageScanActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        // The scan's cut-out (see ImageScanActivityTest) replaces the photo's picture and mask.
        val picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Feeds the scan's result directly: a 30 by 20 red picture with an all-white OBJECT mask.
        editor.applySegmentation(photo, picture, LabeledMask(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }, ObjectCategory.OBJECT, ""))
        // The photo takes the new size asynchronously, after which its source pixel is red.
        waitUntil { photo.sourceSize == Size(30, 20) }
        assertEquals(Color.RED, photo.loadSourceBitmap().getPixel(5, 5))
    }
}
