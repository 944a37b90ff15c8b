/*
 * After a concept change, recomputes the template overlay's transform for the current canvas size,
 * then refreshes the stage and the bounding box.
 */
package com.syrerex.features.template_edit.ui

import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.concept.OverlayConcept
import com.syrerex.shared.ui.Stage

class ShowStageLambda(
    private val template: OverlayConcept,
    private val activity: EditTemplateActivity,
) : Function1<Concept, Unit> {
    override fun invoke(it: Concept) {
        // The concept argument is ignored; the work always targets the template given at
        // construction.
        template.computeTransform(activity.canvasSize, true)
        activity.findViewById<Stage>(R.id.edit_template_stage).refresh()
        activity.updateBoundingBox()
    }
}
