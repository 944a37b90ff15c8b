/*
 * Holds the stored description of one concept: its directory name, optional text, blend mode,
 * actions, landmarks, segmentations and two six-value transforms, all mutable with defaults. The
 * id comes from the directory name, the label from the first segmentation, and asset presence is
 * checked by matching file names against that directory name.
 */
package com.syrerex.models

import androidx.annotation.Keep
import java.io.File
import java.util.UUID

@Keep
data class CodedConcept(
    var dir: String = "",
    var text: CodedText? = null,
    var blendMode: String = "",
    var wasReplaced: Boolean = false,
    var isReplaceable: Boolean = false,
    var appliedActions: MutableList<CodedAction> = mutableListOf(),
    var autoplaceLandmarks: HashMap<String, ArrayList<Float>>? = HashMap(),
    var codedSegmentations: MutableList<CodedSegmentation> = mutableListOf(),
    var isLinkedToBackground: Boolean = false,
    var translationTransform: ArrayList<Float> = arrayListOf(1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F),
    var rotationScaleTransform: ArrayList<Float> = arrayListOf(1.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F),
) {

    @Transient
    private val randomId = UUID.randomUUID().toString()

    // The id is the part of the directory name after the first "_", or a random one if there is none
    val id: String
        get() {
            // For example, dir "concept_abc_2" splits into ["concept", "abc", "2"] and gives
            // "abc".
            return dir.split("_").getOrNull(1) ?: randomId
        }

    fun ensureAssetsAreOnDirectory(templateDirectory: File): Boolean {
        // A directory that cannot be listed gives null here, so the method returns false, as it
        // does when no file name matches.
        templateDirectory.listFiles()?.forEach {
            if (it.name.startsWith(this.dir)) {
                return true
            }
        }
        return false
    }

    val label: ObjectCategory
        get() {
            // Needs at least one segmentation; an empty list throws here.
            return ObjectCategory.fromLabel(codedSegmentations[0].label)
        }

    companion object
}
