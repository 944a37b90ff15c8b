package com.syrerex.features.image_scan

import android.graphics.Bitmap
import android.graphics.Color
import com.syrerex.application.di.ImageScanViewModelFactory
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.ui.EditTemplateActivity
import com.syrerex.models.LabeledMask
import com.syrerex.shared.ui.AlertActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.LocalServices
import template.datasource.ConceptDataSource
import template.datasource.DataLayer
import template.datasource.LocalFileDataSource
import template.datasource.SegmentationDataSource

/**
 * Held (needs the editor: EditTemplateActivity, ConceptDataSource.prepareConceptAsync and
 * createConceptAsync(Bitmap, LabeledMask)). The scan screen started as the home screen and the
 * editor start it, on the segmentation replacement.
 */
@RunWith(RobolectricTestRunner::class)
class ImageScanActivityTest {
    private val data = DataLayer()
    private val photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.GRAY)
        for (x in 20 until 40) for (y in 10 until 30) setPixel(x, y, Color.RED)
    }

    init {
        startKoin {
            androidContext(data.context)
            modules(module {
                single { SegmentationDataSource(data.context) }
                single { data.local }
                single { ConceptDataSource(data.context, LocalFileDataSource(data.context)) }
                viewModel { ImageScanViewModelFactory(this, it) }
            })
        }
    }

    @After
    fun stop() = stopKoin()

    private fun scan(intent: android.content.Intent, done: () -> Boolean) =
        Robolectric.buildActivity(ImageScanActivity::class.java, intent).setup().get().also { data.idleUntil { done() || it.isFinishing } }

    @Test
    fun aScanGivesATemplateForTheEditorAConceptOrAMask() {
        val home = scan(ImageScanActivity.createBatchIntent(data.context, photo, null, arrayListOf())) { false }
        assertEquals(EditTemplateActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)

        var concept: Concept? = null
        scan(ImageScanActivity.createConceptIntent(data.context, photo, null, { concept = it })) { concept != null }
        assertTrue(concept!!.maskFile!!.exists())

        var mask: LabeledMask? = null
        scan(ImageScanActivity.createSegmentationIntent(data.context, photo, null, { mask = it }, LabeledMask.MaskType.OBJECT)) { mask != null }
        assertEquals(Color.WHITE, mask!!.mask.getPixel(30, 20))
        assertEquals(Color.BLACK, mask!!.mask.getPixel(5, 5))
    }

    @Test
    fun aFailedScanShowsTheAlertAndBackCancels() {
        LocalServices.stop()
        val failed = scan(ImageScanActivity.createSegmentationIntent(data.context, photo, null, {}, null)) { false }
        assertEquals(AlertActivity::class.java.name, shadowOf(failed).nextStartedActivity.component?.className)
        LocalServices.start()

        val activity = Robolectric.buildActivity(ImageScanActivity::class.java, ImageScanActivity.createSegmentationIntent(data.context, photo, null, { throw AssertionError("cancelled") }, null)).setup().get()
        activity.onBackPressed()
        data.idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }
}
