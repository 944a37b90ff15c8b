/*
 * A selectable subscription card on TouchableLayout that shows a title, plus a subtitle and a
 * discount that appear only when non-empty. It paints two stacked background layers.
 * updateBackground fills the base layer with backgroundColor. When the view is selected it also
 * draws a layer with a gradient border and fades it in; when the view is deselected it fades that
 * layer out. The redraw runs on each size change and each setSelected call, but does nothing until
 * the size is nonzero, so a selection made earlier shows once onSizeChanged redraws.
 */
package com.syrerex.shared.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import app.imageutil.dpToPx
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import com.syrerex.editorphotoscamera.R
import kotlinx.android.synthetic.main.view_photoroom_subscription.view.*

class PhotoRoomSubscriptionView(context: Context, attrs: AttributeSet) :
    TouchableLayout(context, attrs) {

    // Shared by the outline, the base layer and both rects of the selected layer.
    private var cornerRadius: Float = dpToPx(20f)
    private var backgroundColor = Color.WHITE

    private var outlineProvider: ViewOutlineProvider? = null

    init {
        baseElevation = dpToPx(8f)
        // baseElevation was just set to 8dp, so this always gives a 4dp delta here.
        elevationDelta = if (baseElevation >= dpToPx(8f)) dpToPx(4f) else 0f

        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.PhotoRoomSubscriptionView)

        inflate(context, R.layout.view_photoroom_subscription, this)

        // Defaults to white. It fills the base layer and also the inner part of the selected
        // layer.
        backgroundColor =
            attributes.getColor(R.styleable.PhotoRoomSubscriptionView_backgroundColor, Color.WHITE)

        setTitle(attributes.getString(R.styleable.PhotoRoomSubscriptionView_title))
        setSubtitle(attributes.getString(R.styleable.PhotoRoomSubscriptionView_subtitle))
        // Null or empty strings from the attributes hide the subtitle and discount rows.
        setDiscount(attributes.getString(R.styleable.PhotoRoomSubscriptionView_discount))

        attributes.recycle()

        setElevation(baseElevation)
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Reads the size and cornerRadius each time it is queried, so the outline tracks
                // resizes.
                outline.setRoundRect(Rect(0, 0, view.width, view.height), cornerRadius)
            }
        }
        setOutlineProvider(outlineProvider)
    }

    private fun updateBackground() {
        if (width == 0 || height == 0) return

        // The background container is sized to this view so that the bitmaps cover it exactly.
        val viewParams =
            photoroom_subscription_background.layoutParams
        viewParams.width = width
        viewParams.height = height

        var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        var canvas = Canvas(bitmap)
        val paint = Paint().apply {
            isAntiAlias = true
            color = backgroundColor
        }
        canvas.drawRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            cornerRadius,
            cornerRadius,
            paint
        )
        photoroom_subscription_background.background =
            BitmapDrawable(resources, bitmap)

        // A second bitmap, so the selected layer can fade on its own while the base layer stays.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap)

        if (this.isSelected) {
            val gradientPaint = Paint().apply {
                isDither = true
                isAntiAlias = true
            }

            // A horizontal ramp from 35% to 65% of the width, which is rotated below.
            val gradient = LinearGradient(
                0.35f * width,
                0f * height,
                0.65f * width,
                0f * height,
                context.getColor(R.color.blue),
                context.getColor(R.color.pink),
                Shader.TileMode.CLAMP
            )

            val matrix = Matrix()
            gradient.getLocalMatrix(matrix)
            // Tilts the ramp 70 degrees about the center without rotating the drawn rect.
            matrix.postRotate(70f, width * 0.5f, height * 0.5f)
            gradient.setLocalMatrix(matrix)
            gradientPaint.shader = gradient

            canvas.drawRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                cornerRadius,
                cornerRadius,
                gradientPaint
            )

            // Inner fill leaves a gradient border of the stroke width
            val stroke = dpToPx(2f)
            // Example: with the default 20dp radius, the inner rect is inset 2dp with 18dp
            // corners, so the ring stays 2dp wide around the curves too.
            canvas.drawRoundRect(
                RectF(stroke, stroke, width.toFloat() - stroke, height.toFloat() - stroke),
                cornerRadius - stroke,
                cornerRadius - stroke,
                paint
            )

            photoroom_subscription_background_selected.background = BitmapDrawable(resources, bitmap)
            // Alpha is reset to 0 first, so every redraw while selected, a resize included,
            // replays the fade-in from transparent.
            photoroom_subscription_background_selected.alpha = 0f
            photoroom_subscription_background_selected.fadeIn()

        } else {
            // Only the alpha is animated, and the layer keeps its last bitmap.
            photoroom_subscription_background_selected.fadeOut(duration = 150)
        }
    }

    fun setTitle(title: CharSequence?) {
        photoroom_subscription_title.text = title
    }

    fun setSubtitle(subtitle: CharSequence?) {
        // GONE hides the row, and the old text is left in place.
        if (subtitle.isNullOrEmpty()) {
            photoroom_subscription_subtitle.visibility = GONE
        } else {
            photoroom_subscription_subtitle.visibility = VISIBLE
            photoroom_subscription_subtitle.text = subtitle
        }
    }

    // Same rule as the subtitle: null or empty hides the discount row.
    fun setDiscount(discount: CharSequence?) {
        if (discount.isNullOrEmpty()) {
            photoroom_subscription_discount.visibility = GONE
        } else {
            photoroom_subscription_discount.visibility = VISIBLE
            photoroom_subscription_discount.text = discount
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBackground()
    }

    override fun setSelected(selected: Boolean) {
        // super runs first so that updateBackground sees the new isSelected value.
        super.setSelected(selected)
        updateBackground()
    }
}
