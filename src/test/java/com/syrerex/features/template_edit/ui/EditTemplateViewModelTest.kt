/*
 * Tests EditTemplateViewModel on its own, wired by hand from a DataLayer, with no activity. Every
 * UI state the view model posts is appended to states. Each test calls the view model's methods,
 * then lets DataLayer idle until states or files show the awaited result. openCatalogueTemplate
 * follows the order for opening a catalogue template: checkTemplateData, wait for TemplateReady,
 * run EditTemplateSetTemplate, then wait for IdleState.
 */
package com.syrerex.features.template_edit.ui

import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.robolectric.annotation.Config
import android.graphics.Matrix
import android.util.Size
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.storage.PreferencesStore
import app.template.sync.FontManager
import com.syrerex.application.state.State
import com.syrerex.features.picker_font.data.remote.GoogleFontApi
import com.syrerex.features.template_edit.data.segmentationapi.InteractiveSegmentationApi
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.remote.model.request.InteractiveSegmentationRequest
import com.syrerex.features.template_edit.data.remote.model.request.UploadImageRequest
import com.syrerex.features.template_edit.data.segmentationapi.SegmentationApi
import com.syrerex.models.FitMode
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import template.datasource.ConceptDataSource
import template.datasource.DataLayer
import template.datasource.FontDataSource
import template.datasource.LocalFileDataSource
import template.datasource.SegmentationDataSource

@RunWith(RobolectricTestRunner::class)
// The parts under test set up their own container and data, without the program's start.
@Config(application = android.app.Application::class)
class EditTemplateViewModelTest {

    /**
     * Supplies the context, the sync, local and remote sources, and the run and idleUntil helpers
     * that every test uses.
     */
    private val data = DataLayer()
    /**
     * Base URL for the Retrofit services the view model is built with; no converter is added here.
     */
    private val retrofit = Retrofit.Builder().baseUrl("https://api.app-backend.example/").build()
    private val vm = EditTemplateViewModel(
        data.sync, data.local, data.remote, ConceptDataSource(data.context, LocalFileDataSource(data.context)),
        SegmentationDataSource(data.context, retrofit.create(SegmentationApi::class.java),
            retrofit.create(InteractiveSegmentationApi::class.java), UploadImageRequest, InteractiveSegmentationRequest.Factory()),
        PreferencesStore(data.context), FontManager(data.context, FontDataSource(data.context, retrofit.create(GoogleFontApi::class.java)))
    )
    /**
     * observeForever is registered while the field initialises, before any test method runs, so
     * the first state is recorded too; the list is never cleared.
     */
    private val states = mutableListOf<State>().also { list -> vm.getUiStateLiveData().observeForever { list.add(it) } }

    /** No one signed in for the next test's start. */
    @After fun signedOut() = FirebaseAuth.getInstance().signOut()

    private fun openCatalogueTemplate(): Template {
        // Takes the template with that id, searching across all remote categories.
        val template = data.run { data.remote.getTemplateCategoriesAsync(null).await() }
            .results.values.flatMap { it.templates }.first { it.id == "tpl-product-clean" }
        template.getDirectory(data.context).deleteRecursively() // downloaded afresh
        vm.checkTemplateData(template)
        // TemplateReady carries the downloaded template, and the next step runs only after it.
        data.idleUntil { states.last() is EditTemplateViewModel.TemplateReady }
        val ready = (states.last() as EditTemplateViewModel.TemplateReady).template
        // EditTemplateSetTemplate applies the ready template to the view model, which ends at
        // IdleState.
        data.run { EditTemplateSetTemplate(ready, vm).run(GlobalScope) }
        data.idleUntil { states.last() == EditTemplateViewModel.IdleState }
        return ready
    }

    @Test
    fun aTemplateOpensWithTheWatermarkForANonProUserAndIsDroppedIfUntouched() {
        val template = openCatalogueTemplate()

        // Top to bottom: watermark, object, background, with the watermark on top for a user
        // without Pro.
        assertEquals(listOf(ObjectCategory.WATERMARK, ObjectCategory.OBJECT, ObjectCategory.BACKGROUND), vm.template!!.concepts.map { it.label })
        val watermark = template.concepts[0]
        val values = FloatArray(9).also { watermark.transform.getValues(it) }
        // The watermark's width is 20% of the template's: a 1000-wide template and a 500-wide
        // source give 1000 × 0.2 / 500 = 0.4.
        val scale = template.size.width * 0.2f / watermark.sourceSize.width
        assertEquals(scale, values[Matrix.MSCALE_X], 1e-4f)
        // It sits at the bottom with 40 source pixels under it, scaled: height 1000, source height
        // 100 and scale 0.4 give y = 1000 − 140 × 0.4 = 944.
        assertEquals(template.size.height - (watermark.sourceSize.height + 40) * scale, values[Matrix.MTRANS_Y], 1e-3f)

        // Left untouched, a catalogue template is not kept.
        var saved: Boolean? = null
        // The callback receives whether the template was kept.
        vm.saveTemplateBeforeLeaving { saved = it }
        data.idleUntil { saved != null }
        assertFalse(saved!!)
        // A template that is not kept loses its files, so the background layer's source file is
        // gone.
        assertFalse(template.concepts.last().sourceFile!!.exists())
    }

    @Test
    fun autosaveKeepsAnEditedTemplate() {
        val owner = object : LifecycleOwner {
            // RESUMED, so LiveData observers tied to this owner are active.
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle(): Lifecycle = registry
        }
        val edited = openCatalogueTemplate()
        // Deleted first, so the wait below proves a fresh write.
        val saveFile = java.io.File(edited.getDirectory(data.context), "template.json").apply { delete() }
        vm.observeDownloads(owner, true)
        vm.commitChanges()
        vm.restartAutoSaveSoon()
        data.idleUntil { saveFile.exists() }
        // Cancelled after the write, so no pending save runs on past the test.
        vm.cancelAutoSave()
        assertTrue(saveFile.exists())
    }

    @Test
    fun resizingFitsOrFillsTheOldCanvasAndRemovingALayerDropsIt() {
        val template = Template()
        template.size = Size(1000, 1000)
        val concept = Concept(ObjectCategory.OBJECT)
        template.concepts.add(concept)
        vm.template = template

        vm.setCustomSize(2000, 1000, FitMode.FIT)
        // FIT: 1000x1000 into 2000x1000 keeps scale min(2, 1) = 1 and centres with x = (2000 −
        // 1000) / 2 = 500.
        assertEquals(Matrix().apply { postTranslate(500f, 0f) }, concept.transform)
        // Restored so the FILL case starts from the same identity transform and the same 1000x1000
        // canvas.
        concept.transform.reset()
        template.size = Size(1000, 1000)
        vm.setCustomSize(2000, 1000, FitMode.FILL)
        // FILL: scale max(2, 1) = 2 gives 2000x2000, and y = (1000 − 2000) / 2 = −500 centres it.
        assertEquals(Matrix().apply { setScale(2f, 2f); postTranslate(0f, -500f) }, concept.transform)

        data.run { vm.removeConceptCoroutine(GlobalScope, concept) }
        // ResetState is the last state once the removal has run.
        data.idleUntil { states.lastOrNull() == EditTemplateViewModel.ResetState }
        assertTrue(vm.template!!.concepts.isEmpty())
    }

    @Test
    fun aSharedTemplateOpensById() {
        val saved = data.savedTemplate("Mine")
        // Pushes the saved template, so the local copy fetched next carries its synced id.
        data.sync()
        val pushed = data.run { data.local.fetchTemplates().await() }.single()
        // Shares it, with the first layer's bitmap as the preview.
        data.run { data.sync.shareEditTemplateAsync(pushed, saved.concepts[0].loadSourceBitmap()).await() }

        vm.loadSharedTemplate(data.context, pushed.id)
        // Waits until loading leaves PendingState; the state after it is the result.
        data.idleUntil { states.last() !is com.syrerex.application.state.PendingState }

        val shared = states.last() as EditTemplateViewModel.SharedTemplateDownloaded
        assertEquals(pushed.id, shared.template.id)
        assertTrue(shared.templatePreview!!.width > 0)
    }
}
