/*
 * Bottom-sheet panel for editing a mask. Its buttons set a brush size and a draw/erase mode, and
 * the panel highlights whichever choices are active. Each change is passed on to an EditMaskHelper
 * through updateBrush. Undo calls the helper's clearStrokes, and the undo button is enabled or
 * disabled by the helper's onHasStrokesChanged callback. Close and done both just run the dismiss
 * callback. A helper attached after construction is sent the current brush state at once, because
 * the init calls run before any helper exists.
 */
package com.syrerex.features.template_edit.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import app.imageutil.tintColor
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.ui.guideline.EditMaskHelper

/**
 * Takes a non-null AttributeSet, so it is meant to be inflated from a layout XML.
 */
class EditMaskBottomSheet(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * Null until setMaskListener is called; every use goes through ?., so clicks before then only
     * change the visuals.
     */
    private var maskListener : EditMaskHelper?=null
    /**
     * Default mode and size applied by init; they are also the state pushed to a newly attached
     * helper.
     */
    private var brushMode : DrawMode = DrawMode.ERASING
    private var brushSize : StrokeThickness = StrokeThickness.MEDIUM
    private var undoEnabled : Boolean = false
    private var onDismissCallback: (() -> Unit)? = null



    init {
        inflate(context, R.layout.edit_template_edit_mask_bottom_sheet, this)

        findViewById<FloatingActionButton>(R.id.edit_mask_close).setOnClickListener { onCloseClicked(it) }

        findViewById<MaterialButton>(R.id.edit_mask_done).setOnClickListener { onDoneClicked(it) }
        findViewById<AppCompatImageView>(R.id.edit_mask_undo).setOnClickListener { onUndoClicked(it) }

        findViewById<AppCompatImageView>(R.id.edit_mask_brush_s).setOnClickListener { onBrushSmallClicked(it) }
        findViewById<AppCompatImageView>(R.id.edit_mask_brush_m).setOnClickListener { onBrushMediumClicked(it) }
        findViewById<AppCompatImageView>(R.id.edit_mask_brush_l).setOnClickListener { onBrushLargeClicked(it) }
        findViewById<AppCompatImageView>(R.id.edit_mask_brush_xl).setOnClickListener { onBrushXlClicked(it) }

        findViewById<AppCompatImageView>(R.id.edit_mask_brush).setOnClickListener { onDrawClicked(it) }
        findViewById<AppCompatImageView>(R.id.edit_mask_erase).setOnClickListener { onEraseClicked(it) }


        // The helper is still null at this point, so these calls only set the button highlights.
        setBrushSize(brushSize)
        setBrushMode(brushMode)

        // Undo starts disabled and is only turned on by the helper's onHasStrokesChanged callback.
        setUndoEnabled(false)

    }



    private fun onCloseClicked(view : View){
       onDismissCallback?.invoke()
    }

    /**
     * Behaves exactly like close; neither handler sends anything to the helper.
     */
    private fun onDoneClicked(view : View){
        onDismissCallback?.invoke()

    }
    private fun onUndoClicked(view : View){
        maskListener?.clearStrokes()
    }

    /**
     * Buttons map to sizes as s→THIN, m→MEDIUM, l→THICK, xl→BLACK.
     */
    private fun onBrushSmallClicked(view : View){
        setBrushSize(StrokeThickness.THIN)
    }
    private fun onBrushMediumClicked(view : View){
        setBrushSize(StrokeThickness.MEDIUM)
    }
    private fun onBrushLargeClicked(view : View){
        setBrushSize(StrokeThickness.THICK)
    }
    private fun onBrushXlClicked(view : View){
        setBrushSize(StrokeThickness.BLACK)
    }

    private fun onEraseClicked(view : View){
        setBrushMode(DrawMode.ERASING)
    }
    private fun onDrawClicked(view : View){
        setBrushMode(DrawMode.DRAWING)
    }

    /**
     * All four buttons are reset before one is highlighted, so any earlier highlight is cleared
     * whichever button had it.
     */
    private fun setBrushSize(size: StrokeThickness) {
        brushSize = size

        findViewById<AppCompatImageView>(R.id.edit_mask_brush_s).tintColor(context.getColor(R.color.colorPrimary))
        findViewById<AppCompatImageView>(R.id.edit_mask_brush_m).tintColor(context.getColor(R.color.colorPrimary))
        findViewById<AppCompatImageView>(R.id.edit_mask_brush_l).tintColor(context.getColor(R.color.colorPrimary))
        findViewById<AppCompatImageView>(R.id.edit_mask_brush_xl).tintColor(context.getColor(R.color.colorPrimary))

        findViewById<AppCompatImageView>(R.id.edit_mask_brush_s).background = null
        findViewById<AppCompatImageView>(R.id.edit_mask_brush_m).background = null
        findViewById<AppCompatImageView>(R.id.edit_mask_brush_l).background = null
        findViewById<AppCompatImageView>(R.id.edit_mask_brush_xl).background = null

        // Highlight the button of the selected size
        val brushView = when(brushSize){
            // Because this when is used as an expression it must cover every StrokeThickness, so
            // adding a size needs a branch here.
            StrokeThickness.BLACK -> findViewById<AppCompatImageView>(R.id.edit_mask_brush_xl)
            StrokeThickness.THICK -> findViewById<AppCompatImageView>(R.id.edit_mask_brush_l)
            StrokeThickness.MEDIUM -> findViewById<AppCompatImageView>(R.id.edit_mask_brush_m)
            StrokeThickness.THIN -> findViewById<AppCompatImageView>(R.id.edit_mask_brush_s)
        }

        brushView.tintColor(brushView.context.getColor(R.color.white))

        brushView.setBackgroundResource(R.drawable.background_primary_rounded_corner_6)

        // Sends both values even though only the size changed, so the helper always gets the full
        // pair.
        maskListener?.updateBrush(brushMode , brushSize)
    }

    private fun setBrushMode(mode: DrawMode) {
        brushMode = mode
        // Exactly one of draw/erase is highlighted in primary, and the other is greyed and its
        // background removed.
        when(mode){
            DrawMode.ERASING -> {
                findViewById<AppCompatImageView>(R.id.edit_mask_erase).tintColor(context.getColor(R.color.colorPrimary))
                findViewById<AppCompatImageView>(R.id.edit_mask_erase).setBackgroundResource(R.drawable.background_grey_rounded_corner_6)

                findViewById<AppCompatImageView>(R.id.edit_mask_brush).tintColor(context.getColor(R.color.grey))
                findViewById<AppCompatImageView>(R.id.edit_mask_brush).background = null
            }
            DrawMode.DRAWING -> {
                findViewById<AppCompatImageView>(R.id.edit_mask_brush).tintColor(context.getColor(R.color.colorPrimary))
                findViewById<AppCompatImageView>(R.id.edit_mask_brush).setBackgroundResource(R.drawable.background_grey_rounded_corner_6)

                findViewById<AppCompatImageView>(R.id.edit_mask_erase).tintColor(context.getColor(R.color.grey))
                findViewById<AppCompatImageView>(R.id.edit_mask_erase).background = null
            }
            // NONE leaves both buttons as they were, but the mode is still stored and sent to the
            // helper.
            DrawMode.NONE -> {}
        }
        maskListener?.updateBrush(brushMode , brushSize)
    }
    private fun setUndoEnabled(enabled: Boolean) {
        undoEnabled = enabled
        findViewById<AppCompatImageView>(R.id.edit_mask_undo).apply {
            isEnabled = undoEnabled
            // A disabled undo stays visible but faded to 20% opacity.
            alpha = if(undoEnabled) 1f else 0.2f
        }
    }




    /**
     * Passing null stops later updates, but an earlier helper keeps its onHasStrokesChanged
     * handler, which still points at this sheet.
     */
    fun setMaskListener(listener: EditMaskHelper?) {
        maskListener = listener

        // Syncs the new helper with the size and mode the sheet already shows.
        listener?.updateBrush(brushMode,brushSize)
        // Undo is only available while strokes exist
        maskListener?.onHasStrokesChanged = {
            this@EditMaskBottomSheet.setUndoEnabled(it)
        }

    }

    /**
     * With a null callback, close and done do nothing.
     */
    fun setOnDismissCallback(callback: (() -> Unit)?) {
        onDismissCallback = callback
    }
}
