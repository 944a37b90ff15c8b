package template.datasource

import android.graphics.Matrix
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.models.CodedAction
import com.syrerex.models.CodedConcept
import com.syrerex.models.CodedSegmentation
import com.syrerex.models.CodedText
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Converts the template's concepts into coded concepts, keeping their order and leaving out
 * watermarks.
 */
class BuildCodedConceptsContinuation(val scope: CoroutineScope, val template: Template) {

    /**
     * Runs on the dispatcher of the given scope. An exception thrown here is surfaced through the
     * returned Deferred.
     */
    operator fun invoke(): Deferred<List<CodedConcept>> =
        scope.async {
            val list = mutableListOf<CodedConcept>()
            // The loop runs over a copy of the concept list, so later changes to template.concepts
            // do not affect this pass.
            val conceptList = mutableListOf<Concept>()
            conceptList.addAll(template.concepts)
            conceptList.forEach { concept ->
                if (concept.label == ObjectCategory.WATERMARK) {
                    // Watermarks are skipped
                }
                else {
                    // The fields below are written onto the object this concept returns.
                    val codedConcept = concept.codedConcept

                    // This value is used to access the assets in the template folder
                    codedConcept.dir = concept.dirName

                    // Blend mode of the concept
                    codedConcept.blendMode = concept.filterName

                    // Add the concept label to the coded concept
                    val codedSegmentation = CodedSegmentation()
                    codedSegmentation.label = concept.label.label
                    // Replaces any existing segmentations with this single label.
                    codedConcept.codedSegmentations = mutableListOf(codedSegmentation)

                    // The translations below account for the Y origin difference between
                    // Android and the coded transform
                    val scaledTransform = Matrix(concept.transform)

                    // Pre-operations act on points before the concept transform is applied. A
                    // point is scaled first, then shifted by the source height, then transformed.
                    // The shift to the template height comes last.
                    scaledTransform.preTranslate(0f, concept.sourceSize.height.toFloat())

                    // Scale the final transform in case we're dealing with a text concept
                    if (concept is TextConcept) {
                        // Assumes scale is non-zero. With a scale of 2, text drawn at size 2 maps
                        // back to size 1.
                        scaledTransform.preScale(1f / concept.scale, 1f / concept.scale)
                    }

                    // A post-operation runs after the concept transform, so this shift is in
                    // template space.
                    scaledTransform.postTranslate(0f, -template.aspectRatio.height.toFloat())

                    // Transform is a 3x3 matrix serialized to a 1x9 array. When the matrix is a
                    // transformation array there is some optimization to do with the last line
                    // which is always 0 0 1
                    val m: FloatArray = FloatArray(9)
                    // getValues fills the array in row-major order, using the indices given by the
                    // Matrix constants.
                    scaledTransform.getValues(m)

                    // Packs the first two rows of the matrix, with negated skews and Y translation
                    val rotationScaleTransform = listOf(
                        m[Matrix.MSCALE_X],
                        -m[Matrix.MSKEW_Y],
                        -m[Matrix.MSKEW_X]
                    )
                    val translation = listOf(
                        m[Matrix.MSCALE_Y],
                        m[Matrix.MTRANS_X],
                        -m[Matrix.MTRANS_Y]
                    )
                    // Six values in the order scaleX, -skewY, -skewX, scaleY, transX, -transY. For
                    // example, m with scales 2, skews 0 and translation (10, 20) gives [2, -0, -0,
                    // 2, 10, -20].
                    codedConcept.rotationScaleTransform =
                        ArrayList(rotationScaleTransform +
                                translation)

                    // Identity in the same six-value layout, because all placement is already in
                    // rotationScaleTransform.
                    codedConcept.translationTransform =
                        arrayListOf(1.0f, 0F, 0F, 1.0f, 0F, 0F)

                    // Keeps the filter order, and an empty filter list gives empty actions.
                    val codedActions = mutableListOf<CodedAction>()
                    concept.filters.forEach {
                        codedActions.add(it.toCodedAction())
                    }
                    codedConcept.appliedActions = codedActions

                    // Manage text concept enrichment separately
                    val textConcept = when (concept) {
                        is TextConcept -> concept
                        else -> null
                    }
                    // Only a TextConcept labelled TEXT keeps its own text. Every other concept
                    // gets an empty CodedText, which replaces any earlier value.
                    val codedText = if (textConcept != null && textConcept.label == ObjectCategory.TEXT) {
                        textConcept.codedText
                    } else {
                        CodedText()
                    }

                    codedConcept.text = codedText
                    list.add(codedConcept)
                }
            }
            list
        }
}
