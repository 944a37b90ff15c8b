/*
 * Builds a background concept whose image and mask are solid bitmaps sized to the template's
 * aspect ratio. It hands them to the data source, which turns them into a stored concept in
 * outputDir.
 */
package template.datasource

import app.imageutil.ImageConfig
import app.imageutil.createSolidBitmap
import com.syrerex.features.template_edit.data.concept.BackgroundConcept
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.Template
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CreateBackgroundContinuation(
    val scope: CoroutineScope,
    val template: Template,
    val mode: Int,
    val dataSource: ConceptDataSource,
    val outputDir: File
) {

    operator fun invoke(): Deferred<Concept> = scope.async(Dispatchers.IO) {
        val background = BackgroundConcept()
        // The image and the mask are both made from the same width, height and mode, so the two
        // bitmaps are filled alike.
        val bgBmp = ImageConfig.createSolidBitmap(template.aspectRatio.size().width, template.aspectRatio.size().height, mode)
        val maskBmp = ImageConfig.createSolidBitmap(template.aspectRatio.size().width, template.aspectRatio.size().height, mode)

        // Awaiting here means the returned Deferred completes only after createConceptFromBitmaps
        // has finished.
        return@async dataSource.createConceptFromBitmaps(
            template,
            background,
            bgBmp,
            maskBmp,
            outputDir
        ).await()
    }
}
