package com.syrerex.features.template_edit.ui

import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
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
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import picker.waitUntil
import stubs.server.LocalServices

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

    private fun catalogueTemplate(id: String): Template = runBlocking {
        GlobalContext.get().get<RemoteTemplateDataSource>().getTemplateCategoriesAsync(null).await()
            .results.values.flatMap { it.templates }.first { it.id == id }
    }

    private fun open(template: Template = catalogueTemplate("tpl-product-clean")): EditTemplateActivity {
        val editor = Robolectric.buildActivity(EditTemplateActivity::class.java, EditTemplateActivity.createIntent(context, template)).setup().get()
        // The window's surface, which a device gives the stage once it is laid out (here one view pixel a template pixel).
        editor.stageView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), template.size.width, template.size.height)
        waitUntil(30_000) { editor.isTemplateEditable() }
        return editor
    }

    private fun EditTemplateActivity.layers() = getTemplate()!!.concepts.map { it.label }

    private fun EditTemplateActivity.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        stageView.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        Thread.sleep(110)
    }

    private fun Concept.box() = pixelBox.getTransformedBounds(transform, sourceSize.width, sourceSize.height)

    /** Picks the tool named [name] of the selected layer, as the sheet's lists report it: its group, then the tool. */
    private fun EditTemplateActivity.pickTool(name: String) {
        val sheet = findViewById<EditTemplateBottomSheet>(R.id.edit_template_bottom_sheet)
        val group = viewModel.getConceptActions().first { group -> group.tools.any { it.action.name == name } }
        sheet.onToolGroupPicked!!(group)
        if (group.tools.size > 1) sheet.onToolPicked!!(group.tools.first { it.action.name == name })
        waitUntil { true }
    }

    @Test
    fun aTemplateOpensWithItsLayersAndTheWatermarkForANonProUser() {
        val editor = open()
        assertEquals(listOf(ObjectCategory.WATERMARK, ObjectCategory.OBJECT, ObjectCategory.BACKGROUND), editor.layers())
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.edit_template_stage).visibility)
    }

    @Test
    fun aTapSelectsALayerWhoseToolsDuplicateReorderAndDeleteItAndTheWatermarkAsksForASubscription() {
        val editor = open()
        val product = editor.getTemplate()!!.concepts[1]
        val box = product.box()
        editor.touch(MotionEvent.ACTION_DOWN, box.centerX(), box.centerY())
        editor.touch(MotionEvent.ACTION_UP, box.centerX(), box.centerY())
        waitUntil { editor.viewModel.getCurrentConcept() == product }

        // The copy is added above the layers, under the watermark, and selected.
        editor.pickTool("duplicate")
        waitUntil { editor.getTemplate()!!.concepts.size == 4 && editor.viewModel.getCurrentConcept() != product }
        val copy = editor.viewModel.getCurrentConcept()!!
        assertEquals(listOf(copy, product), editor.getTemplate()!!.concepts.subList(1, 3))
        editor.pickTool("reorder_to_back")
        waitUntil { editor.getTemplate()!!.concepts.indexOf(copy) == 2 }
        editor.pickTool("reorder_to_front")
        waitUntil { editor.getTemplate()!!.concepts.indexOf(copy) == 1 }
        editor.pickTool("D0")
        waitUntil { copy !in editor.getTemplate()!!.concepts }
        assertEquals(listOf(ObjectCategory.WATERMARK, ObjectCategory.OBJECT, ObjectCategory.BACKGROUND), editor.layers())

        editor.selectConcept(editor.getTemplate()!!.concepts[0])
        editor.pickTool("D0")
        assertEquals(UpSellActivity::class.java.name, shadowOf(editor).nextStartedActivityForResult.intent.component!!.className)
        assertEquals(ObjectCategory.WATERMARK, editor.layers()[0])
    }

    @Test
    fun aDragMovesTheSelectedLayer() {
        val editor = open()
        val product = editor.getTemplate()!!.concepts[1]
        editor.selectConcept(product)
        val start = product.box()
        editor.touch(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY())
        editor.touch(MotionEvent.ACTION_MOVE, start.centerX() + 30f, start.centerY() + 20f)
        editor.touch(MotionEvent.ACTION_UP, start.centerX() + 30f, start.centerY() + 20f)
        assertEquals(start.centerX() + 30f, product.box().centerX(), 0.5f)
        assertNotEquals(start.centerY(), product.box().centerY(), 0.5f)
    }
}
