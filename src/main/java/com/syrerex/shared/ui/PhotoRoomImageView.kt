/*
 * A frame that inflates an image view set up from XML attributes and paints a blue-to-pink
 * gradient ellipse behind it, sized to the view. The background is rebuilt only in onSizeChanged,
 * so it is drawn once per new set of dimensions.
 */
package com.syrerex.shared.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.view.setPadding
import com.syrerex.editorphotoscamera.R
import kotlinx.android.synthetic.main.view_photoroom_image_view.view.*
import kotlin.math.cos
import kotlin.math.sin

class PhotoRoomImageView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    init {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.PhotoRoomImageView)

        inflate(context, R.layout.view_photoroom_image_view, this)

        photoroom_image_view.setImageDrawable(
            attributes.getDrawable(R.styleable.PhotoRoomImageView_imageSrc)
        )
        // The imagePadding dimension is cut to whole pixels and applied to all four sides; it
        // defaults to 0.
        photoroom_image_view.setPadding(
            attributes.getDimension(R.styleable.PhotoRoomImageView_imagePadding, 0f).toInt()
        )

        attributes.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero size means there is nothing to draw, and createBitmap rejects zero dimensions.
        if (width == 0 || height == 0) return

        // Sizes the container to match this view so that the bitmap background covers it.
        val viewParams = photoroom_image_view_container.layoutParams
        viewParams.width = width
        viewParams.height = height

        val paint = Paint()
        paint.isDither = true
        paint.isAntiAlias = true

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        var angle = 30.0
        // The ramp starts at (0.25·w, 0) and ends at the point at 30 degrees and distance w from
        // the origin. For example, width 100 gives a start of (25, 0) and an end near (86.6, 50).
        val gradient = LinearGradient(
            0.25f * width,
            0f * height,
            (cos(Math.toRadians(angle)) * width).toFloat(),
            (sin(Math.toRadians(angle)) * width).toFloat(),
            context.getColor(R.color.blue),
            context.getColor(R.color.pink),
            Shader.TileMode.CLAMP
        )
        paint.shader = gradient

        // Radii of half the width and half the height turn the rounded rect into a full ellipse,
        // which is a circle when the view is square.
        canvas.drawRoundRect(
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            width / 2f,
            height / 2f,
            paint
        )

        photoroom_image_view_container.background = BitmapDrawable(resources, bitmap)
    }
}
