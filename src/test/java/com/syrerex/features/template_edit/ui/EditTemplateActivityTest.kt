package com.syrerex.features.template_edit.ui

import android.graphics.SurfaceTexture
import android.view.View
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.RemoteTemplateDataSource
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import picker.waitUntil
import stubs.server.LocalServices

/** The editor as the program opens it, with the program's start and the local services. */
@RunWith(RobolectricTestRunner::class)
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

    private fun open(template: Template): EditTemplateActivity {
        val editor = Robolectric.buildActivity(EditTemplateActivity::class.java, EditTemplateActivity.createIntent(context, template)).setup().get()
        // The window's surface, which a device gives the stage once it is laid out.
        editor.stageView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 1920)
        waitUntil(30_000) { editor.isTemplateEditable() }
        return editor
    }

    @Test
    fun aTemplateOpensWithItsLayersAndTheWatermark() {
        val editor = open(catalogueTemplate("tpl-product-clean"))
        assertEquals(listOf(ObjectCategory.WATERMARK, ObjectCategory.OBJECT, ObjectCategory.BACKGROUND), editor.getTemplate()!!.concepts.map { it.label })
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.edit_template_stage).visibility)
    }
}
