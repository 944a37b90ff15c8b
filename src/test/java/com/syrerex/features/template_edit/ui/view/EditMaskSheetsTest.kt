/*
 * Checks the two cut-out sheets against a real Stage under Robolectric native graphics, on an
 * 80x60 photo with a prepared mask. host places the stage above a sheet, gives it the one-layer
 * template and a surface, waits for its viewport, then selects the layer. Each test then starts
 * the stage's mask editing, links the sheet to the stage's editor, and drives it with clicks and
 * stroke gestures. Results are read back from the layer's saved mask through kept.
 */
package com.syrerex.features.template_edit.ui.view

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.storage.PreferencesStore
import app.template.sync.FontManager
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.shared.network.interceptor.RequestInterceptor
import com.syrerex.application.AppSession
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_font.data.remote.GoogleFontApi
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.remote.model.request.InteractiveSegmentationRequest
import com.syrerex.features.template_edit.data.remote.model.request.UploadImageRequest
import com.syrerex.features.template_edit.data.segmentationapi.InteractiveSegmentationApi
import com.syrerex.features.template_edit.data.segmentationapi.SegmentationApi
import com.syrerex.features.template_edit.ui.EditTemplateViewModel
import com.syrerex.features.template_edit.ui.guideline.EditMaskInteractiveHelper.EditingState
import com.syrerex.features.template_edit.ui.sendSegmentationCoroutine
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import com.syrerex.shared.ui.Stage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import template.datasource.ConceptDataSource
import template.datasource.DataLayer
import template.datasource.FontDataSource
import template.datasource.LocalFileDataSource
import template.datasource.SegmentationDataSource

/** The cut-out sheets driving a stage on a photo (a red square on grey), 80x60 as its canvas. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditMaskSheetsTest {
    private val data = DataLayer()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val stage = Stage(activity, null)
    // The mask keeps a margin of grey around the red square.
    private val concept = Concept(ObjectCategory.OBJECT).apply {
        // A grey 80x60 photo; the loop below paints a red square at x 20..39, y 10..29.
        val photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // The mask starts all black, so nothing is kept outside the white block set below.
        val mask = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // The white mask block spans x 10..49, y 5..44 (40x40); the red square inside it leaves
        // grey margins of 10 left and right, 5 above and 15 below.
        for (x in 10 until 50) for (y in 5 until 45) { mask.setPixel(x, y, Color.WHITE); if (x in 20 until 40 && y in 10 until 30) photo.setPixel(x, y, Color.RED) }
        // runBlocking waits for both saves, so the stage and kept read the stored bitmaps.
        runBlocking { saveSourceBitmap(photo); saveMaskBitmap(mask) }
    }

    /** No one signed in for the next test's start. */
    @After fun signedOut() = FirebaseAuth.getInstance().signOut()

    private fun host(sheet: View) {
        val template = Template(mutableListOf(concept), Size(80, 60))
        // The stage's 80x60 matches the canvas, so the stroke points below are given in canvas
        // pixels.
        activity.setContentView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(stage, 80, 60); addView(sheet) })
        stage.editorView.setTemplate(template)
        stage.setCanvasSize(template.size)
        // The listener is called directly, handing the stage an 80x60 surface.
        stage.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 80, 60)
        // The layer is selected only once the editor view has a viewport size.
        data.idleUntil { stage.editorView.viewportSize.width > 0 }
        stage.setConcept(concept)
    }

    /** A one-finger stroke on the stage along the points. */
    private fun stroke(vararg points: Pair<Float, Float>) {
        fun send(action: Int, p: Pair<Float, Float>) = SystemClock.uptimeMillis().let {
            // Each event uses the current time as both down time and event time, with meta state
            // 0.
            stage.onTouchEvent(MotionEvent.obtain(it, it, action, p.first, p.second, 0))
        }
        send(MotionEvent.ACTION_DOWN, points.first())
        // The first point also gets a MOVE, right after the DOWN at it.
        points.forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, points.last())
    }

    /**
     * Kept means a mask red channel above 127, halfway between black 0 and white 255.
     */
    private fun kept(x: Int, y: Int) = Color.red(concept.loadMaskBitmap().getPixel(x, y)) > 127

    @Test
    fun theBrushSizesDrawAndEraseUndoAndDoneSavesTheMask() {
        val sheet = EditMaskBottomSheet(activity, Robolectric.buildAttributeSet().build())
        host(sheet)
        var initialized = false
        stage.startMaskEdit()
        stage.maskEditor.onInvalidated = { initialized = true }
        // Drawing starts only after the mask editor's first invalidation.
        data.idleUntil { initialized }
        sheet.setMaskListener(stage.maskEditor)
        var saved = false
        // Done dismisses the sheet; switching the stage back to template editing then sets saved.
        sheet.setOnDismissCallback { stage.setEditTemplateMode { saved = true } }
        fun click(id: Int) = sheet.findViewById<View>(id).performClick()

        // Small brush, drawing: the stroke at y 52.5 lies below the white block, so it adds mask
        // there.
        click(R.id.edit_mask_brush_s); click(R.id.edit_mask_brush)
        stroke(2f to 52.5f, 40f to 52.5f, 78f to 52.5f)
        // XL brush, erasing: the stroke at y 20 runs through the block.
        click(R.id.edit_mask_brush_xl); click(R.id.edit_mask_erase)
        stroke(2f to 20f, 40f to 20f, 78f to 20f)
        click(R.id.edit_mask_brush)
        // A third stroke at y 2, above the block, is drawn and then undone.
        stroke(2f to 2f, 40f to 2f, 78f to 2f)
        click(R.id.edit_mask_undo)
        click(R.id.edit_mask_done)
        data.idleUntil { saved }

        // The small brush reaches y 52 but not y 55.
        assertTrue(kept(30, 52)) // a thin brush stroke is added
        assertFalse(kept(30, 55))
        // The XL erase clears y 15, 5 pixels from the stroke, but not y 40, 20 pixels away.
        assertFalse(kept(30, 15)) // a wide erase stroke is cut out
        assertTrue(kept(30, 40))
        assertFalse(kept(30, 2)) // the last stroke was undone
        assertEquals(Stage.Mode.EDIT_TEMPLATE, stage.mode)
    }

    @Test
    fun theBoxThenAStrokeAreSentAndTheMaskFollowsUndoToo() {
        // Retrofit with a Gson converter and the app's RequestInterceptor, used for the
        // segmentation services.
        val retrofit = Retrofit.Builder().baseUrl("https://api.segmentation.example/")
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .client(OkHttpClient.Builder().addInterceptor(RequestInterceptor()).build()).build()
        val vm = EditTemplateViewModel(
            data.sync, data.local, data.remote, ConceptDataSource(data.context, LocalFileDataSource(data.context)),
            SegmentationDataSource(data.context, retrofit.create(SegmentationApi::class.java),
                retrofit.create(InteractiveSegmentationApi::class.java), UploadImageRequest, InteractiveSegmentationRequest.Factory()),
            PreferencesStore(data.context), FontManager(data.context, FontDataSource(data.context, retrofit.create(GoogleFontApi::class.java)))
        )
        val sheet = EditMaskInteractiveBottomSheet(activity, Robolectric.buildAttributeSet().build())
        host(sheet)
        // AppSession is set up before any segmentation request is sent.
        AppSession.init(activity)
        sheet.setController(stage.interactiveMaskEditor)
        // Each request the stage makes is sent through the view model, and its answer updates the
        // layer on the stage.
        stage.startInteractiveSegmentation { request ->
            GlobalScope.launch { vm.sendSegmentationCoroutine(GlobalScope, concept, request) { c, sent -> stage.updateConcept(c, sent) } }
        }
        val helper = stage.interactiveMaskEditor
        var initialized = false
        // The first repaint marks the interactive editor as ready.
        helper.repaintListener = { initialized = true }
        data.idleUntil { initialized }
        fun click(id: Int) = sheet.findViewById<View>(id).performClick()
        // Each step counts as answered once the helper is back in EDITING_MASK.
        fun answered() = data.idleUntil { helper.editState == EditingState.EDITING_MASK }

        click(R.id.edit_mask_interactive_done) // confirm the box: the subject inside it is cut out
        answered()
        // (30, 20) lies in the red square; (15, 20) lies in the grey margin inside the old mask
        // block, which is now cut.
        assertTrue(kept(30, 20))
        assertFalse(kept(15, 20))

        click(R.id.edit_mask_interactive_brush)
        // A stroke at y 50, below the subject, adds that row to the mask.
        stroke(2f to 50f, 20f to 50f, 40f to 50f, 60f to 50f, 78f to 50f)
        answered()
        assertTrue(kept(30, 50))

        // Undo is answered the same way and takes the row at y 50 back out.
        click(R.id.edit_mask_interactive_undo)
        answered()
        assertFalse(kept(30, 50))
    }
}
