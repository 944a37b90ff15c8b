/*
 * Follows the stage's template loading progress, from 0 to 1: each report scales the stage to 0.5
 * + progress / 2, so it grows from half to full size, for example 0.6 gives 0.8. Work goes through
 * the activity's lifecycleScope with launchWhenCreated, so reports are applied on the main thread
 * and wait while the activity is not yet created. A report at 1 or above wires the editor: the FAB
 * menu, the back, share, resize and replace buttons, the stage's event handlers, then setupEditor,
 * and last the switch to EDITING_TEMPLATE, which from then on makes IdleState mean a concept
 * update.
 */
package com.syrerex.features.template_edit.ui

import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.ui.view.FabMenuLayout
import com.syrerex.shared.ui.Stage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class TemplateLoadedCallback (private val activity: EditTemplateActivity) : (Float) -> Unit{
    override fun invoke(progress: Float) {
        this.activity.lifecycleScope.launchWhenCreated {
            activity.setStageScale(0.5f + progress / 2)
            // Listeners are only wired once loading has fully completed
            if (progress >= 1) {
                activity.findViewById<View>(R.id.edit_template_black_overlay)
                    .setOnClickListener(FabMenuClickListener(activity))
                activity.findViewById<MotionLayout>(R.id.edit_template_motion_layout)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            activity.onBackClicked(view)
                        }
                    })
                activity.findViewById<FabMenuLayout>(R.id.edit_template_fab_menu_layout)
                    .onStateChanged = FabMenuStateLambda(activity)
                activity.findViewById<FabMenuLayout>(R.id.edit_template_fab_menu_layout)
                    .onItemSelected = FabMenuItemHandler(activity)
                activity.findViewById<FloatingActionButton>(R.id.edit_template_back)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            activity.onCancelClicked(view)
                        }
                    })

                activity.findViewById<FloatingActionButton>(R.id.edit_template_share)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            activity.onShareClicked(view)
                        }
                    })

                // The load state only switches to editing at the end of this block, so on this
                // pass isTemplateEditable is still false and the resize button is shown.
                activity.findViewById<FloatingActionButton>(R.id.edit_template_resize).visibility =
                    if (!activity.isTemplateEditable()) View.VISIBLE else View.GONE

                activity.findViewById<FloatingActionButton>(R.id.edit_template_resize)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            activity.onResizeClicked(view)
                        }
                    })

                activity.findViewById<LinearLayoutCompat>(R.id.edit_template_replaceable_concept_layout)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            activity.onConceptEditClicked(view)
                        }
                    })

                activity.findViewById<Stage>(R.id.edit_template_stage).setSelectedTool(0)
                activity.findViewById<Stage>(R.id.edit_template_stage).onConceptChanged = ConceptClickHandler(activity)
                activity.findViewById<Stage>(R.id.edit_template_stage).onConceptEdited = ConceptSelectHandler(activity)
                activity.findViewById<Stage>(R.id.edit_template_stage).onConceptTouched = ConceptStateHandler(activity)
                activity.findViewById<Stage>(R.id.edit_template_stage).onItemsUpdated = GuidelinesHandler(activity)
                activity.findViewById<Stage>(R.id.edit_template_stage).onModeChanged = StageEventHandler(activity)

                // A ready bitmap is handled on the main thread through GlobalScope, outside the
                // activity's lifecycle.
                activity.findViewById<Stage>(R.id.edit_template_stage).onBitmapReady = { change ->
                    GlobalScope.launch(Dispatchers.Main) {
                        activity.updateStageHelper(change)
                    }
                }

                // setupEditor runs before the state switch, so the layer sheet is wired before
                // IdleState starts counting as a concept update.
                activity.setupEditor()
                activity.setLoadState(EditTemplateActivity.LoadState.EDITING_TEMPLATE)
            }
        }
    }
}
