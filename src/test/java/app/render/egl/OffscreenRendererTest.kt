/*
 * Renders a one-concept template offscreen and checks the output size and the concept's image
 * extent. The renderer is built at the template's size, given the template, read back as a bitmap,
 * then destroyed; the bitmap is used after destroy, so it outlives the renderer.
 */
package app.render.egl

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Size
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OffscreenRendererTest {

    @Test
    fun aTemplateRendersIntoABitmapOfItsSize() {
        val concept = Concept(ObjectCategory.OBJECT).apply {
            clearSourceImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
            // Source and mask are both 40 by 30, set before the concept enters the template.
            clearMaskImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
        }
        val template = Template(mutableListOf(concept), Size(300, 200))

        val renderer = OffscreenRenderer(template.size.width, template.size.height)
        renderer.setTemplate(template)
        val bitmap = renderer.getBitmap()
        renderer.destroy()

        assertEquals(Size(300, 200), Size(bitmap.width, bitmap.height))
        // The image extent is expected to match the 40 by 30 source image, at the origin.
        assertEquals(RectF(0f, 0f, 40f, 30f), concept.imageExtent)
    }
}
