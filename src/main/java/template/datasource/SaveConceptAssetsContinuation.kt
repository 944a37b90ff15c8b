/*
 * Writes a concept's image and mask bitmaps into its folder on the IO dispatcher. The folder sits
 * under the given directory or, when that is null, under the template's own directory. Afterwards
 * the concept's sourceFile and maskFile point at the new files, and the same concept is returned
 * through the Deferred.
 */
package template.datasource

import android.graphics.Bitmap
import app.imageutil.saveJpg
import app.imageutil.savePng
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.models.Template
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class SaveConceptAssetsContinuation(
    val scope: CoroutineScope,
    val directory: File?,
    val template: Template,
    val dataSource: ConceptDataSource,
    val concept: Concept,
    val image: Bitmap,
    val quality: Int,
    val mask: Bitmap
) {
    operator fun invoke(): Deferred<Concept> = scope.async(Dispatchers.IO) {
        val templateDirectory = directory ?: template.getDirectory(dataSource.context)
        val conceptDirectory = File(templateDirectory, concept.dirName)
        conceptDirectory.mkdirs()

        val imageFile = File(conceptDirectory, "image.jpg")
        if (imageFile.exists().not()) imageFile.createNewFile()

        val maskFile = File(conceptDirectory, "mask.png")
        if (maskFile.exists().not()) maskFile.createNewFile()

        // Text has an alpha channel
        if (concept is TextConcept) {
            // A text image is saved as PNG so that its transparency survives, even though the file
            // keeps the image.jpg name. For every concept the mask is PNG.
            imageFile.savePng(image, quality)
            maskFile.savePng(mask, quality)
        }
        else {
            imageFile.saveJpg(image, quality)
            maskFile.savePng(mask, quality)
        }

        // These paths are set only after both writes have returned, so the concept never refers to
        // files that are still being written.
        concept.sourceFile = imageFile
        concept.maskFile = maskFile

        return@async concept
    }
}
