/*
 * Represents an overlay concept whose image must come from the remote overlay picker. Loading
 * copies any blend mode into filterName and saves the bitmap and optional mask on a background
 * coroutine. It then fits the result, centred, to the canvas and dismisses on the main thread. The
 * filter items put a replace action, which reruns loading, between the shared delete tools and the
 * arrange and adjust tools.
 */
package com.syrerex.features.template_edit.data.concept

import android.content.Context
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.action.Action
import com.syrerex.features.template_edit.data.action.ActionCategory
import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.features.template_edit.data.action.LambdaAction
import com.syrerex.models.ObjectCategory
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import picker.gallery.items.ImageSource

class OverlayConcept : Concept {

    constructor(id: String) : super(id = id, category = ObjectCategory.OVERLAY)

    constructor() : super(id = UUID.randomUUID().toString(), category = ObjectCategory.OVERLAY)

    override fun newConcept(context: Context, id: String): Concept = OverlayConcept(id)

    override fun loadFromPicker(session: ActionHandler?) {

        val photoSources = listOf(ImageSource.REMOTE_OVERLAY)

        // With a null handler nothing is picked, so the concept keeps its current image.
        session?.pickImages(
            success = { bitmap, remoteImageInfo ->

                remoteImageInfo.model?.blendMode?.let {
                    // If the model or its blend mode is null, the previous filterName is kept.
                    filterName = it
                }

                GlobalScope.launch {

                    saveSourceBitmap(bitmap)

                    remoteImageInfo.model?.mask?.let {
                        saveMaskBitmap(bitmap = it)
                    }

                    // Fitting and dismissing touch the UI, so they run on the main dispatcher.
                    // They are launched only after both saves above have returned.
                    launch(Dispatchers.Main) {
                        session?.let {
                            fitToCanvas(
                                canvasSize = it.canvasSize,
                                center = true
                            )
                            it.onDismiss()
                        }
                    }
                }
            },
            accept = photoSources,
        )
    }

    override fun createFilterItems(): List<Action> {

        return mutableListOf<Action>().apply {

            addAll(deleteTools())
            addAll(
                listOf(
                    LambdaAction(
                        category = ActionCategory.replace,
                        name = "customView",
                        titleRes = R.string.action_replace_from_gallery,
                        iconRes = R.drawable.ic_action_select_image,
                    ).apply {
                        // Replace goes back through loadFromPicker, so it follows the same
                        // overlay-only picking path.
                        action = ConceptEditAction()
                    },
                )
            )

            addAll(arrangeTools())
            addAll(adjustTools())
        }
    }
}
