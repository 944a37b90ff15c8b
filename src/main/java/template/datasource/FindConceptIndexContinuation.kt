/*
 * Finds the index of the template's first concept that is suitable to take a photo, falling back
 * to a concept with a segmentation outside the listed categories; returns -1 when neither exists.
 */
package template.datasource

import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template

class FindConceptIndexContinuation(private val template: Template, private val replaceable: Boolean) {
	/**
	 * Continuation for findConceptIndex
	 */
	operator fun invoke(): Int {
		// With replaceable set, a replaceable concept matches unless it is labelled watermark,
		// background or frame. With replaceable unset, any concept that is or was replaceable
		// matches.
		var index = template.codedConcepts.indexOfFirst {
			if (replaceable && it.isReplaceable) {
				val isTarget = when (it.label) {
					ObjectCategory.WATERMARK -> { false }
					ObjectCategory.BACKGROUND -> { false }
					ObjectCategory.FRAME -> { false }
					else -> { true }
				}
				if (isTarget) return@indexOfFirst true
			}
			!replaceable && (it.isReplaceable || it.wasReplaced)
		}

		// Fall back to the first concept having a segmentation outside these categories
		if (index == -1) {
			val supported = listOf(
				ObjectCategory.WATERMARK,
                ObjectCategory.OVERLAY,
                ObjectCategory.BACKGROUND,
                ObjectCategory.FRAME,
                ObjectCategory.TEXT,
                ObjectCategory.GRAPHICS
			)

			index = template.codedConcepts.indexOfFirst { concept -> concept.codedSegmentations.any {
					!supported.contains(ObjectCategory.fromLabel(it.label))
				}
			}
		}

		return index
	}
}
