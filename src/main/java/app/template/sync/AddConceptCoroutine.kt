/*
 * Places a concept into a template on the IO dispatcher, using the slot index returned by saving
 * the template's state. A valid index replaces the concept there, giving the new one the old one's
 * coded data, re-applied actions and on-screen box. An index of -1 inserts it at the front, and an
 * index past the end is only logged. The returned Deferred yields the same template, mutated in
 * place.
 */
package app.template.sync

import android.graphics.RectF
import com.syrerex.features.home.data.getTransformedBoundingBox
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.models.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import timber.log.Timber

class AddConceptCoroutine(private val templateRendererManager: TemplateRendererManager, private val template: Template, private val concept: Concept) {

  /**
   * Callers must await the Deferred. The save is awaited first because its index decides every
   * later branch.
   */
  operator fun invoke(scope: CoroutineScope): Deferred<Template?> =
    scope.async(Dispatchers.IO) {
      val index = templateRendererManager.localTemplateSource
        .saveTemplateState(template, true)
        .await()
      // An index of -1 inserts at the first slot
      val insertIndex = if (index == -1) 0 else index
      // Copy the coded data of the concept in the found slot (none for -1) and re-apply its actions to the new concept
      template.concepts.getOrNull(index)?.codedConcept?.let { codedConcept ->
        concept.codedConcept = codedConcept.copy()
        concept.filterItems.let { filterItems ->
          codedConcept
            .appliedActions.forEach { applied ->
              filterItems
                .filter { it.name == applied.name }
                .firstOrNull()
                ?.let {
                  it.applyAttributes(applied)
                  it.apply(concept, null)
                }
            }
        }
      }

      if (index >= template.concepts.size) {
        Timber.e("addConceptToTemplateAsync: index: $index, concepts: ${template.concepts.size}")
      } else if (index >= 0) {
        val oldConcept = template.concepts[index]
        // Scales the stored box by the image size, so a left of 0.25 on a width of 800 gives 200.
        val relRect = RectF(
          oldConcept.pixelBox.left * oldConcept.imageSize.width,
          oldConcept.pixelBox.top * oldConcept.imageSize.height,
          oldConcept.pixelBox.right * oldConcept.imageSize.width,
          oldConcept.pixelBox.bottom * oldConcept.imageSize.height
        )
        concept.fitToPreviousBox(oldConcept.getTransformedBoundingBox(relRect), Concept.BoundingBoxFitMode.SAME_MAX_DIMENSION)
        // These flags are set after the copy above, so they land on the new concept's own coded
        // data.
        concept.codedConcept.wasReplaced = true
        concept.codedConcept.isReplaceable = false
        template.concepts[index] = concept
      } else {
        // If the list is empty, or insertIndex is at or past its end, the concept is appended
        // instead.
        if (template.concepts.size != 0 && insertIndex < template.concepts.size) template.concepts.add(
          insertIndex,
          concept
        ) else template.concepts.add(concept)
        concept.addToTemplate(template.aspectRatio.size(), true)
      }
      template
    }

}
