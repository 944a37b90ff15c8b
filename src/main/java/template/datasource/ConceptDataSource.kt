package template.datasource

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import app.imageutil.ImageConfig
import app.imageutil.createSolidBitmap
import app.imageutil.saveJpg
import app.imageutil.savePng
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.concept.BackgroundConcept
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.concept.OverlayConcept
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.features.template_edit.data.concept.WatermarkConcept
import com.syrerex.models.CodedConcept
import com.syrerex.models.CodedText
import com.syrerex.models.LabeledMask
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * A template's concepts and their files: concepts made from the template's coded concepts (the
 * files in each concept's folder, dir), coded concepts made from concepts, and new concepts
 * written from bitmaps. Built like LocalTemplateDataSource: coroutineScope plus async.
 */
class ConceptDataSource(val context: Context, private val localFileDataSource: LocalFileDataSource) {

    suspend fun saveConcept(template: Template, concept: Concept): Deferred<Concept> = coroutineScope {
        CopyConceptAssetsContinuation(this, template, this@ConceptDataSource, concept)()
    }

    suspend fun saveCodedConcepts(template: Template): Deferred<List<CodedConcept>> = coroutineScope {
        BuildCodedConceptsContinuation(this, template)()
    }

    suspend fun createConceptsFromTemplateDefaults(template: Template): Deferred<MutableList<Concept>> =
        loadConceptsAsync(template, template.getDirectory(context))

    suspend fun getConcepts(template: Template): Deferred<MutableList<Concept>> =
        loadConceptsAsync(template, template.getDirectory(context))

    /** The concepts of assets extracted outside the template directory, once copied into it. */
    suspend fun extractConcepts(template: Template, assetsDirectory: File): Deferred<MutableList<Concept>> {
        localFileDataSource.copyTemplateAssetsAsync(template, assetsDirectory).await()
        return getConcepts(template)
    }

    /**
     * One concept for each coded concept, in order, its files in [directory]: the kind follows the
     * label, and the transform, blend mode and applied actions are read back from their coded
     * form (the inverse of BuildCodedConceptsContinuation).
     */
    suspend fun loadConceptsAsync(template: Template, directory: File): Deferred<MutableList<Concept>> = coroutineScope {
        async(Dispatchers.IO) {
            template.codedConcepts.map { coded ->
                val concept = when (coded.label) {
                    ObjectCategory.TEXT -> TextConcept(context, coded.id).apply { codedText = coded.text ?: CodedText() }
                    ObjectCategory.BACKGROUND -> BackgroundConcept(coded.id)
                    ObjectCategory.OVERLAY -> OverlayConcept(coded.id)
                    ObjectCategory.WATERMARK -> WatermarkConcept()
                    else -> Concept(coded.id, coded.label)
                }
                concept.codedConcept = coded
                concept.filterName = coded.blendMode
                concept.sourceFile = File(File(directory, coded.dir), "image.jpg")
                concept.maskFile = File(File(directory, coded.dir), "mask.png")
                val m = coded.rotationScaleTransform
                concept.transform.setValues(floatArrayOf(m[0], -m[2], m[4], -m[1], m[3], -m[5], 0f, 0f, 1f))
                // A text is drawn again for its scale: its coded transform was saved at 1 / scale.
                if (concept is TextConcept) concept.renderText().also { concept.transform.preScale(concept.scale, concept.scale) }
                concept.transform.preTranslate(0f, -concept.sourceSize.height.toFloat())
                concept.transform.postTranslate(0f, template.aspectRatio.height.toFloat())
                coded.appliedActions.forEach { applied ->
                    concept.filterItems.firstOrNull { it.name == applied.name }?.let {
                        it.applyAttributes(applied)
                        it.apply(concept, null)
                    }
                }
                concept
            }.toMutableList()
        }
    }

    /** The background of a blank template: white, the template's size. */
    suspend fun copyTemplateConcept(template: Template): Deferred<Concept> =
        createBackgroundConceptAsync(template, Color.WHITE, template.getDirectory(context))

    /** A transparent background under a new template's photo. */
    suspend fun createConcept(template: Template): Deferred<Concept> =
        createBackgroundConceptAsync(template, Color.TRANSPARENT, template.getDirectory(context))

    /** [concept] with [bitmap] and [mask] as its files, placed on the template. */
    suspend fun renderConcept(template: Template, concept: Concept, bitmap: Bitmap, mask: Bitmap): Deferred<Concept> = coroutineScope {
        async(Dispatchers.IO) {
            createConceptFromBitmaps(template, concept, bitmap, mask, null).await()
                .also { it.addToTemplate(template.aspectRatio.size(), false) }
        }
    }

    suspend fun processConcept(template: Template, concept: Concept, bitmap: Bitmap, mask: Bitmap): Deferred<Concept> =
        renderConcept(template, concept, bitmap, mask)

    suspend fun createConceptFromBitmaps(
        template: Template,
        concept: Concept,
        image: Bitmap,
        mask: Bitmap,
        directory: File?
    ): Deferred<Concept> = coroutineScope {
        SaveConceptAssetsContinuation(this, directory, template, this@ConceptDataSource, concept, image, 100, mask)()
    }

    suspend fun createBackgroundConceptAsync(template: Template, mode: Int = Color.WHITE, directory: File): Deferred<Concept> = coroutineScope {
        CreateBackgroundContinuation(this, template, mode, this@ConceptDataSource, directory)()
    }

    suspend fun writeConceptAsync(template: Template, concept: Concept, directory: File): Deferred<Concept> =
        createConceptFromBitmaps(template, concept, concept.loadSourceBitmap(), concept.loadMaskBitmap(), directory)

    // region Editor

    /** The watermark of a non-pro user's template: the watermark picture, fully masked in. */
    suspend fun addWatermark(template: Template): Deferred<Concept> = coroutineScope {
        async(Dispatchers.IO) {
            val image = BitmapFactory.decodeResource(context.resources, R.drawable.watermark)
            val mask = ImageConfig.createSolidBitmap(image.width, image.height, Color.WHITE)
            createConceptFromBitmaps(template, WatermarkConcept(), image, mask, null).await()
        }
    }

    /** [concept] itself, its files written in the template's folder. */
    suspend fun createConceptAsync(template: Template, concept: Concept, bitmap: Bitmap, mask: Bitmap): Deferred<Concept> =
        createConceptFromBitmaps(template, concept, bitmap, mask, null)

    /** The template without [concept], whose folder is deleted. */
    suspend fun removeConceptAsync(template: Template, concept: Concept): Deferred<Template> = coroutineScope {
        async(Dispatchers.IO) {
            template.concepts.remove(concept)
            File(template.getDirectory(context), concept.dirName).deleteRecursively()
            template
        }
    }

    /** New source and mask over the concept's files; with computeTransform it takes the old one's place. */
    suspend fun updateConcept(concept: Concept, source: Bitmap, mask: Bitmap, computeTransform: Boolean) {
        val size = concept.sourceSize
        val box = RectF(concept.pixelBox.left * size.width, concept.pixelBox.top * size.height,
            concept.pixelBox.right * size.width, concept.pixelBox.bottom * size.height)
        concept.transform.mapRect(box)
        concept.saveSourceBitmap(source)
        concept.saveMaskBitmap(mask)
        if (computeTransform) concept.fitToPreviousBox(box, Concept.BoundingBoxFitMode.FIT_IN_BOX)
    }

    suspend fun fetchConcepts(template: Template): Deferred<MutableList<Concept>> = getConcepts(template)

    private val scanDirectory: File
        get() = File(context.cacheDir, "scanned_concept")

    /** Empties the folder where a scanned picture's concept is written. */
    suspend fun prepareConceptAsync(): Deferred<Boolean> = coroutineScope {
        async(Dispatchers.IO) { scanDirectory.deleteRecursively() && scanDirectory.mkdirs() }
    }

    /** A concept of the mask's label cut out of [image], its files in that folder. */
    suspend fun createConceptAsync(image: Bitmap, mask: LabeledMask): Deferred<Concept> = coroutineScope {
        async(Dispatchers.IO) {
            val concept = Concept(mask.label).apply { filterName = mask.blendMode }
            val directory = File(scanDirectory, concept.dirName).apply { mkdirs() }
            concept.sourceFile = File(directory, "image.jpg").apply { saveJpg(image) }
            concept.maskFile = File(directory, "mask.png").apply { savePng(mask.mask) }
            concept
        }
    }

    // endregion
}
