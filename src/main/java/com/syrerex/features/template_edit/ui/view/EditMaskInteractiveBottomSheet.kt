/*
 * Builds the bottom panel for the interactive mask editor and keeps it in step with an
 * EditMaskInteractiveHelper controller. Taps on the undo, tool, preview, confirm and close
 * controls become controller calls or host callbacks. Controller state and stroke reports come
 * back through the two listeners installed in setController and redraw the panel. Mode, brush
 * size, preview and undo flags are cached here, so the panel can be drawn before any controller is
 * attached, and the full brush state is pushed once setController runs.
 */
package com.syrerex.features.template_edit.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.ui.guideline.EditMaskInteractiveHelper
import com.syrerex.shared.ui.ActionDescriptionView

/**
 * The panel is only built from XML, since the one constructor needs an AttributeSet.
 */
class EditMaskInteractiveBottomSheet(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    /**
     * Last stroke report from the controller; the EDITING_MASK branch of updateForState reapplies
     * it after another state forced undo off.
     */
    private var undoEnabled = false
    /**
     * Drives the preview highlight in updateToolBackgrounds and is passed to the controller as its
     * busy flag.
     */
    private var previewing = false

    private var onDoneListener: (() -> Unit)? = null
    private var onManualModeListener: (() -> Unit)? = null
    private var onHelpListener: (() -> Unit)? = null

    /**
     * Stays null until setController runs, so every controller call here is a safe call that does
     * nothing before then.
     */
    private var controller: EditMaskInteractiveHelper? = null
    /**
     * Mode and brushSize are always sent to setBrush together, so changing either one resends
     * both.
     */
    private var mode = DrawMode.ERASING
    private var brushSize = StrokeThickness.MEDIUM

    init {
        // The views must be inflated before the findViewById calls below, because those calls are
        // non-null lookups.
        inflate(context, R.layout.edit_template_edit_mask_interactive_bottom_sheet, this)

        findViewById<AppCompatTextView>(R.id.edit_mask_interactive_title).setText(R.string.edit_template_cutout_title_select)
        findViewById<AppCompatImageView>(R.id.edit_mask_interactive_undo).setOnClickListener { onUndoClick(it) }
        findViewById<AppCompatTextView>(R.id.edit_mask_interactive_help).setOnClickListener { onHelpClick(it) }
        findViewById<AppCompatTextView>(R.id.edit_mask_interactive_manual_mode).setOnClickListener { onManualModeClick(it) }
        findViewById<AppCompatImageView>(R.id.edit_mask_interactive_brush).setOnClickListener { onBrushClick(context, it) }
        findViewById<AppCompatImageView>(R.id.edit_mask_interactive_erase).setOnClickListener { onEraseClick(context, it) }
        findViewById<AppCompatImageView>(R.id.edit_mask_interactive_preview).setOnClickListener { onPreviewClick(context, it) }

        // The controller is still null here, so these calls only set the cached fields and the
        // tool highlights; setController sends the brush later.
        updateBrushSize(brushSize)
        updateMode(mode)
        updateUndo(hasStrokes = false)
        // Starting in EDITING_BOUNDING_BOX also attaches the first done and close click handlers,
        // because those are only assigned inside updateForState.
        updateForState(state = EditMaskInteractiveHelper.EditingState.EDITING_BOUNDING_BOX)
    }

    /**
     * Target of the controller's hasStrokesListener.
     */
    private fun applyUndoEnabled(enabled: Boolean) {
        updateUndo(enabled)
    }

    /**
     * Target of the controller's stateListener.
     */
    private fun applyState(state: EditMaskInteractiveHelper.EditingState) {
        updateForState(state)
    }

    /**
     * Removes the last stroke and sends the selection again.
     */
    private fun onUndoClick(view: View) {
        controller?.undo()
    }

    /**
     * Used as the close action only while editing the mask.
     */
    private fun onCloseClick(view: View) {
        controller?.resetSelection()
    }

    /**
     * Used as the done action during bounding-box selection, where the button is labelled confirm.
     */
    private fun onConfirmClick(view: View) {
        controller?.startMaskEditing()
    }

    private fun onManualModeClick(view: View) {
        onManualModeListener?.invoke()
    }

    /**
     * Shows the action label over the tapped icon inside the background layout, then switches to
     * drawing and ends any preview.
     */
    private fun onBrushClick(context: Context, view: View) {
        val text = context.getString(R.string.generic_button_add)
        val parent = findViewById<ConstraintLayout>(R.id.edit_mask_interactive_background)
        ActionDescriptionView.showActionDescription(view, parent, text)

        updateMode(mode = DrawMode.DRAWING)
        setPreviewing(enabled = false)
    }

    /**
     * Mode goes to NONE before previewing is set, so the first highlight pass leaves the preview
     * icon alone and the pass inside setPreviewing paints it.
     */
    private fun onPreviewClick(context: Context, view: View) {
        val text = context.getString(R.string.generic_button_preview)
        val parent = findViewById<ConstraintLayout>(R.id.edit_mask_interactive_background)
        ActionDescriptionView.showActionDescription(view, parent, text)

        updateMode(mode = DrawMode.NONE)
        setPreviewing(enabled = true)
    }

    private fun onDoneClick(view: View) {
        onDoneListener?.invoke()
    }

    /**
     * Mirrors onBrushClick with ERASING; the ERASING highlight branch also clears the preview
     * background.
     */
    private fun onEraseClick(context: Context, view: View) {
        val text = context.getString(R.string.generic_button_erase)
        val parent = findViewById<ConstraintLayout>(R.id.edit_mask_interactive_background)
        ActionDescriptionView.showActionDescription(view, parent, text)

        updateMode(mode = DrawMode.ERASING)
        setPreviewing(enabled = false)
    }

    private fun onHelpClick(view: View) {
        onHelpListener?.invoke()
    }

    /**
     * Closing during bounding-box selection calls the same host callback as done.
     */
    private fun onCancelClick(view: View) {
        onDoneListener?.invoke()
    }

    /**
     * Only called from init today, and it shares the setBrush call with updateMode.
     */
    private fun updateBrushSize(size: StrokeThickness) {
        brushSize = size
        controller?.setBrush(mode, brushSize)
    }

    /**
     * Sets the field first, because updateToolBackgrounds reads mode and not the parameter.
     */
    private fun updateMode(mode: DrawMode) {
        this.mode = mode
        updateToolBackgrounds()
        controller?.setBrush(this.mode, brushSize)
    }

    /**
     * Hides the icon with INVISIBLE rather than GONE, so it keeps its space in the layout while
     * hidden.
     */
    private fun updateUndo(hasStrokes: Boolean) {
        undoEnabled = hasStrokes
        findViewById<AppCompatImageView>(R.id.edit_mask_interactive_undo).isEnabled = undoEnabled

        if (undoEnabled) {
            findViewById<AppCompatImageView>(R.id.edit_mask_interactive_undo).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatImageView>(R.id.edit_mask_interactive_undo).visibility = View.INVISIBLE
        }
    }

    /**
     * Repaints after the flag changes, so that the NONE branch of updateToolBackgrounds can see
     * the new value.
     */
    private fun setPreviewing(enabled: Boolean) {
        previewing = enabled
        updateToolBackgrounds()
        controller?.updateBusyState(previewing)
    }

    /**
     * The done button and the close button get different handlers in each editing state, so what
     * they do depends on the last state reported.
     */
    private fun updateForState(state: EditMaskInteractiveHelper.EditingState) {
        when (state) {
            EditMaskInteractiveHelper.EditingState.EDITING_MASK -> {
                findViewById<AppCompatTextView>(R.id.edit_mask_interactive_title).setText(R.string.edit_template_cutout_title_guided)

                findViewById<AppCompatTextView>(R.id.edit_mask_interactive_subtitle).setVisibility(View.VISIBLE)
                findViewById<AppCompatTextView>(R.id.edit_mask_interactive_subtitle).setText(R.string.edit_template_cutout_interactive_segmentation_step_2)
                findViewById<ProgressBar>(R.id.edit_mask_interactive_loader).setVisibility(View.GONE)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_brush).setEnabled(true)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_brush).setVisibility(View.VISIBLE)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_erase).setEnabled(true)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_erase).setVisibility(View.VISIBLE)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_preview).setEnabled(true)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_preview).setVisibility(View.VISIBLE)
                findViewById<MaterialButton>(R.id.edit_mask_interactive_done).setEnabled(true)
                findViewById<MaterialButton>(R.id.edit_mask_interactive_done).setVisibility(View.VISIBLE)

                // Reapplies the cached stroke flag, so undo comes back after WAITING_SERVER
                // disabled it.
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_undo).setEnabled(undoEnabled)
                findViewById<AppCompatTextView>(R.id.edit_mask_interactive_manual_mode).setVisibility(View.GONE)

                findViewById<MaterialButton>(R.id.edit_mask_interactive_done).setText(R.string.generic_button_done)
                // In this state, done goes to the host callback and close calls resetSelection on
                // the controller.
                findViewById<MaterialButton>(R.id.edit_mask_interactive_done).setOnClickListener(::onDoneClick)
                findViewById<FloatingActionButton>(R.id.edit_mask_interactive_close).setOnClickListener(::onCloseClick)
            }
            // Shown at start-up and whenever the controller returns to box selection; the drawing
            // tools are hidden and the manual-mode link is offered.
            EditMaskInteractiveHelper.EditingState.EDITING_BOUNDING_BOX -> {
                findViewById<AppCompatTextView>(R.id.edit_mask_interactive_title).setText(R.string.edit_template_cutout_title_select)

                findViewById<AppCompatTextView>(R.id.edit_mask_interactive_subtitle).setVisibility(View.VISIBLE)
                findViewById<AppCompatTextView>(R.id.edit_mask_interactive_subtitle).setText(R.string.edit_template_cutout_interactive_segmentation_step_1)
                findViewById<ProgressBar>(R.id.edit_mask_interactive_loader).setVisibility(View.GONE)
                // Forces undo off without touching undoEnabled, so the cached value survives for a
                // later EDITING_MASK.
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_undo).setEnabled(false)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_undo).setVisibility(View.INVISIBLE)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_brush).setEnabled(false)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_brush).setVisibility(View.INVISIBLE)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_erase).setEnabled(false)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_erase).setVisibility(View.INVISIBLE)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_preview).setEnabled(false)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_preview).setVisibility(View.INVISIBLE)
                findViewById<MaterialButton>(R.id.edit_mask_interactive_done).setEnabled(true)
                findViewById<MaterialButton>(R.id.edit_mask_interactive_done).alpha = 1.0f
                findViewById<MaterialButton>(R.id.edit_mask_interactive_done).setVisibility(View.VISIBLE)
                findViewById<AppCompatTextView>(R.id.edit_mask_interactive_manual_mode).setVisibility(View.VISIBLE)

                findViewById<MaterialButton>(R.id.edit_mask_interactive_done).setText(R.string.generic_button_confirm)
                // In this state, done calls startMaskEditing and close calls the host's done
                // callback.
                findViewById<MaterialButton>(R.id.edit_mask_interactive_done).setOnClickListener(::onConfirmClick)
                findViewById<FloatingActionButton>(R.id.edit_mask_interactive_close).setOnClickListener(::onCancelClick)
            }
            // Keeps the current title and subtitle, shows the loader and disables every control;
            // the next EDITING_MASK or EDITING_BOUNDING_BOX re-enables them.
            EditMaskInteractiveHelper.EditingState.WAITING_SERVER -> {
                findViewById<ProgressBar>(R.id.edit_mask_interactive_loader).setVisibility(View.VISIBLE)
                findViewById<AppCompatTextView>(R.id.edit_mask_interactive_manual_mode).setVisibility(View.GONE)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_undo).isEnabled = false
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_brush).isEnabled = false
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_erase).isEnabled = false
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_preview).isEnabled = false
                findViewById<MaterialButton>(R.id.edit_mask_interactive_done).isEnabled = false
                // The done button is also hidden, so it can't be tapped while the loader runs.
                findViewById<MaterialButton>(R.id.edit_mask_interactive_done).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * At most one tool gets the grey rounded background; erase and brush are chosen from mode
     * alone, and preview also needs previewing to be true.
     */
    private fun updateToolBackgrounds() {
        when (mode) {
            DrawMode.ERASING -> {
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_erase).setBackgroundResource(R.drawable.background_grey_rounded_corner_6)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_brush).background = null
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_preview).background = null
            }
            DrawMode.DRAWING -> {
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_erase).background = null
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_brush).setBackgroundResource(R.drawable.background_grey_rounded_corner_6)
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_preview).background = null
            }
            else -> {
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_erase).background = null
                findViewById<AppCompatImageView>(R.id.edit_mask_interactive_brush).background = null
                if (previewing) {
                    findViewById<AppCompatImageView>(R.id.edit_mask_interactive_preview).setBackgroundResource(R.drawable.background_grey_rounded_corner_6)
                }
            }
        }
    }

    /**
     * Pushes the cached brush and installs both listeners; passing null only drops the reference,
     * and nothing is sent.
     */
    fun setController(controller: EditMaskInteractiveHelper?) {
        this.controller = controller
        controller?.setBrush(mode, brushSize)
        // The listeners are replaced, not added to, so each controller reports only to the panel
        // it was last given to.
        controller?.stateListener = { state -> applyState(state) }
        controller?.hasStrokesListener = { hasStrokes -> applyUndoEnabled(hasStrokes) }
    }

    /**
     * The same listener serves done while editing the mask and close during box selection.
     */
    fun setOnDoneListener(listener: (() -> Unit)?) {
        onDoneListener = listener
    }

    fun setOnHelpListener(listener: (() -> Unit)?) {
        onHelpListener = listener
    }

    fun setOnManualModeListener(listener: (() -> Unit)?) {
        onManualModeListener = listener
    }
}
