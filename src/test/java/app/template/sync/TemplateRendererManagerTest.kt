/*
 * Checks, under Robolectric, that rendering the home preview of a blank 300×200 template gives it
 * a background spanning the template's full size and writes a JPEG of that size into the app's
 * preview cache. The renderer is wired by hand from the file, concept and template data sources,
 * and a small 40×30 bitmap is handed over as the photo. The test then pumps the main looper until
 * the callback delivers a template or twenty seconds pass. Three checks follow: the callback
 * returns the same template, the background concept has the expected extent, and the cached file
 * decodes to the expected bounds.
 */
package app.template.sync

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.os.Looper
import android.util.Size
import app.storage.PreferencesStore
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import template.datasource.ConceptDataSource
import template.datasource.FirebaseStorageDataSource
import template.datasource.LocalFileDataSource
import template.datasource.LocalTemplateDataSource
import template.datasource.RemoteFileDataSource

@RunWith(RobolectricTestRunner::class)
class TemplateRendererManagerTest {

    @Test
    fun aBlankTemplatesHomePreviewIsRenderedAtItsSizeIntoThePreviewCache() {
        val context = RuntimeEnvironment.getApplication()
        val files = LocalFileDataSource(context)
        val concepts = ConceptDataSource(context, files)
        val manager = TemplateRendererManager(context, LocalTemplateDataSource(context, PreferencesStore(context), files,
            RemoteFileDataSource(), FirebaseStorageDataSource(context), concepts), concepts)
        // Marked blank and holding no concepts; its 300×200 size is what both the background
        // extent and the cached JPEG must match below.
        val template = Template(mutableListOf(), Size(300, 200)).apply { isBlank = true }
        // The photo's 40×30 size differs from the template's, so the checks below show the preview
        // follows the template's size and not the photo's.
        val photo = Concept(ObjectCategory.OBJECT).apply { clearSourceImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)) }
        var generated: Template? = null

        manager.generateTemplatePreview(template, photo) { generated = it }
        // The callback can arrive only after posts to the main looper have run, so the loop idles
        // the looper every 20 ms until generated is set or 20 000 ms pass; on a timeout the
        // asserts below fail rather than the test hanging.
        val deadline = System.currentTimeMillis() + 20_000
        while (generated == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertEquals(template, generated)
        // single throws unless exactly one concept has the BACKGROUND label, so this also checks
        // that the render added one background and no more.
        assertEquals(RectF(0f, 0f, 300f, 200f), template.concepts.single { it.label == ObjectCategory.BACKGROUND }.imageExtent)
        // With inJustDecodeBounds set, decodeFile reads only the image's width and height into the
        // options and allocates no pixels.
        val preview = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The preview is looked up as preview/templates/<template id>.jpg under the cache
        // directory; if nothing was written there, the size check below fails.
        BitmapFactory.decodeFile(context.cacheDir.resolve("preview/templates/${template.id}.jpg").path, preview)
        assertEquals(Size(300, 200), Size(preview.outWidth, preview.outHeight))
    }
}
