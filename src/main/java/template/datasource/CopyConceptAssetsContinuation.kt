/*
 * Copies a concept's source image and mask into the concept's folder under the template directory
 * on the IO dispatcher. The Deferred then completes with the same concept object.
 */
package template.datasource

import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.Template
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CopyConceptAssetsContinuation(
    val scope: CoroutineScope,
    val template: Template,
    val dataSource: ConceptDataSource,
    val concept: Concept
) {

    operator fun invoke(): Deferred<Concept> = scope.async(Dispatchers.IO) {
        val templateDirectory = template.getDirectory(dataSource.context)

        val conceptDirectory = File(templateDirectory, concept.dirName)
        conceptDirectory.mkdirs()

        val imageFile = File(conceptDirectory, "image.jpg")
        if (imageFile.exists().not()) imageFile.createNewFile()
        // A null sourceFile leaves image.jpg as it was: empty if it was just created, or with its
        // earlier content. With overwrite set, any existing file is replaced; the mask below works
        // the same way.
        concept.sourceFile?.copyTo(imageFile, overwrite = true)

        val maskFile = File(conceptDirectory, "mask.png")
        if (maskFile.exists().not()) maskFile.createNewFile()
        concept.maskFile?.copyTo(maskFile, overwrite = true)

        return@async concept
    }
}
