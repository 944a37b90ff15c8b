/*
 * A custom button on TouchableLayout that inflates one of three layouts chosen by its buttonKind
 * attribute, then applies XML attributes for title, subtitle, icon, colors and elevation. It
 * paints its own background as a bitmap in updateBackground, which runs on layout, on size
 * changes, and when the fill or rounding changes. Rounding and loading together decide whether
 * touch is enabled, and rounding alone decides whether the rounded outline is applied. Child views
 * reached with ?. are skipped when the inflated layout has no such view.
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
import androidx.annotation.ColorInt
import app.imageutil.dpToPx
import app.imageutil.setTint
import com.syrerex.editorphotoscamera.R
import kotlinx.android.synthetic.main.view_photoroom_button_subtitle.view.*

class PhotoRoomButton : TouchableLayout {

    // The constructor maps buttonKind values 0, 1 and 2 to these constants, and each one picks a
    // different layout resource.
    enum class ButtonStyle {
        NORMAL,
        SUBTITLE,
        SQUARE;

        companion object
    }

    // Kept next to rounded so that setRounded and setLoading can each work out touch enablement
    // from both flags.
    private var loading: Boolean = false
    private var rounded: Boolean = true
    private var style: ButtonStyle = ButtonStyle.NORMAL
    // Shared by the outline and every rounded rect drawn in updateBackground; the
    // buttonCornerRadius attribute can override it.
    private var cornerRadius: Float = dpToPx(20f)
    // The constructor replaces this with the attribute value, whose default is TRANSPARENT, so a
    // button with no color attribute gets the gradient branch.
    private var backgroundColor: Int = Color.WHITE
    // -1 means no resource; updateBackground uses the resource only when it differs from -1, and
    // setFillColor resets it.
    private var backgroundResource = -1

    // Held in a field so setRounded can put the outline back after removing it.
    private var outlineProvider: ViewOutlineProvider? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        // Set before the attributes are read so that it becomes the default for buttonElevation
        // below.
        baseElevation = dpToPx(8f)

        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.PhotoRoomButton)

        // Any other value, including the -1 default when the attribute is absent, falls back to
        // NORMAL.
        this.style = when (attributes.getInt(R.styleable.PhotoRoomButton_buttonKind, -1)) {
            0 -> ButtonStyle.NORMAL
            1 -> ButtonStyle.SUBTITLE
            2 -> ButtonStyle.SQUARE
            else -> null
        } ?: ButtonStyle.NORMAL

        // The layout has to be inflated before any synthetic child view property below is used,
        // because those views come from it.
        inflate(context, when (this.style) {
            ButtonStyle.NORMAL -> R.layout.view_photoroom_button
            ButtonStyle.SUBTITLE -> R.layout.view_photoroom_button_subtitle
            ButtonStyle.SQUARE -> R.layout.view_photoroom_button_square
        }, this)

        baseElevation = attributes.getDimension(R.styleable.PhotoRoomButton_buttonElevation, baseElevation)
        // Example: the default 8dp gives a 4dp delta, while a buttonElevation of 2dp gives 0.
        elevationDelta = if (baseElevation >= dpToPx(8f)) dpToPx(4f) else 0f

        // This runs before the color, resource and radius are read, but updateBackground returns
        // early while the size is still zero, so nothing is drawn with stale values.
        setRounded(attributes.getBoolean(R.styleable.PhotoRoomButton_buttonIsRounded, true))
        backgroundColor = attributes.getColor(R.styleable.PhotoRoomButton_buttonBackgroundColor, Color.TRANSPARENT)
        backgroundResource = attributes.getResourceId(R.styleable.PhotoRoomButton_buttonBackground, -1)
        cornerRadius = attributes.getDimension(R.styleable.PhotoRoomButton_buttonCornerRadius, cornerRadius)

        setTitle(attributes.getString(R.styleable.PhotoRoomButton_buttonTitle))
        photoroom_button_title?.setTextAppearance(attributes.getResourceId(R.styleable.PhotoRoomButton_buttonTitleTextAppearance, R.style.AppTheme_Button))
        setTitleColor(attributes.getColor(R.styleable.PhotoRoomButton_buttonTitleColor, Color.WHITE))
        photoroom_button_subtitle?.text = attributes.getString(R.styleable.PhotoRoomButton_buttonSubtitle)
        photoroom_button_subtitle?.setTextAppearance(attributes.getResourceId(R.styleable.PhotoRoomButton_buttonSubtitleTextAppearance, R.style.AppTheme_Button_Subtitle))
        // The loader tint reuses the buttonTitleColor attribute, so the spinner matches the title
        // text.
        setLoaderTint(attributes.getColor(R.styleable.PhotoRoomButton_buttonTitleColor, Color.WHITE))

        val leftIcon = attributes.getDrawable(R.styleable.PhotoRoomButton_buttonLeftIconDrawable)
        photoroom_button_left_icon.setImageDrawable(leftIcon)
        // GONE rather than INVISIBLE, so a button without an icon leaves no empty slot.
        photoroom_button_left_icon.visibility = if (leftIcon != null) View.VISIBLE else View.GONE
        setLeftIconTint(attributes.getColor(R.styleable.PhotoRoomButton_buttonLeftIconColor, Color.TRANSPARENT))

        val noPadding = attributes.getBoolean(R.styleable.PhotoRoomButton_buttonNoPadding, false)

        if (this.style == ButtonStyle.SQUARE) {
            // Square buttons get 16dp on every side unless buttonNoPadding is set; other styles
            // leave the icon padding untouched.
            val padding = if (noPadding) 0 else dpToPx(16)
            photoroom_button_left_icon?.setPadding(padding, padding, padding, padding)
        }

        // No attribute may be read after the TypedArray is recycled, so every read above must come
        // first.
        attributes.recycle()

        setElevation(baseElevation)

        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Reads cornerRadius and the view size each time the outline is queried, so the
                // outline follows size changes.
                outline.setRoundRect(Rect(0, 0, view.width, view.height), cornerRadius)
            }
        }
        setOutlineProvider(if (rounded) outlineProvider else null)
    }

    // Builds a fresh bitmap the size of the view on each call. The priority is: grey when not
    // rounded, then the resource, then a non-transparent color, then the gradient.
    private fun updateBackground() {
        // Before the first layout the size is zero, and Bitmap.createBitmap rejects zero
        // dimensions.
        if (width == 0 || height == 0) return

        // Sizes the container's layout params to this view so that the background covers it
        // exactly.
        val viewParams = photoroom_button_container.layoutParams
        viewParams.width = width
        viewParams.height = height

        val paint = Paint()
        paint.isAntiAlias = true

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        if (!rounded) {
            paint.color = context.getColor(R.color.grey)
            canvas.drawRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                cornerRadius,
                cornerRadius,
                paint
            )
            photoroom_button_container.background = BitmapDrawable(resources, bitmap)

        } else if (backgroundResource != -1) {
            // The resource is applied directly, and the bitmap is not used in this branch.
            photoroom_button_container.setBackgroundResource(backgroundResource)

        } else if (backgroundColor != Color.TRANSPARENT) {
            paint.color = backgroundColor
            canvas.drawRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                cornerRadius,
                cornerRadius,
                paint
            )
            photoroom_button_container.background = BitmapDrawable(resources, bitmap)

        } else {
            // A horizontal ramp from 35% to 65% of the width. For example, at width 200 the colors
            // blend between x 70 and x 130, and CLAMP holds the end colors outside that band.
            var gradient = LinearGradient(
                0.35f * width,
                0f * height,
                0.65f * width,
                0f * height,
                context.getColor(R.color.blue),
                context.getColor(R.color.pink),
                Shader.TileMode.CLAMP
            )

            var matrix = Matrix()
            gradient.getLocalMatrix(matrix)
            // Rotating the shader 70 degrees about the center tilts the ramp while the drawn rect
            // stays axis-aligned.
            matrix.postRotate(70f, width * 0.5f, height * 0.5f)
            gradient.setLocalMatrix(matrix)
            // Dithering smooths banding in the color ramp.
            paint.isDither = true
            paint.shader = gradient

            canvas.drawRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                cornerRadius,
                cornerRadius,
                paint
            )

            photoroom_button_container.background = BitmapDrawable(resources, bitmap)
        }
    }

    // Clearing the resource lets the color take effect. Passing TRANSPARENT selects the gradient
    // instead, and a button that is not rounded still shows grey.
    fun setFillColor(color: Int) {
        backgroundResource = -1
        backgroundColor = color
        updateBackground()
    }

    fun isRounded() = rounded

    fun setRounded(rounded: Boolean) {
        this.rounded = rounded
        // Touch is enabled only while the button is rounded and not loading.
        setTouchEnabled(this.rounded && !this.loading)
        updateBackground()
        // The outline is dropped when not rounded.
        setOutlineProvider(if (rounded) this.outlineProvider else null)
    }

    fun setLeftIconTint(color: Int) {
        photoroom_button_left_icon.setTint(color)
    }

    fun setTitle(title: CharSequence?) {
        photoroom_button_title?.text = title
    }

    fun setTitleColor(@ColorInt color: Int) {
        // The subtitle gets the same color, so both lines of text match.
        photoroom_button_title?.setTextColor(color)
        photoroom_button_subtitle?.setTextColor(color)
    }

    // Swaps the title for the loader, and in SQUARE style the left icon as well. Touch stays off
    // until loading ends, and only comes back if the button is rounded.
    fun setLoading(loading: Boolean) {
        this.loading = loading

        setTouchEnabled(!loading && this.rounded)
        photoroom_button_loader?.visibility = if (this.loading) VISIBLE else GONE
        photoroom_button_title?.visibility = if (!this.loading) VISIBLE else GONE

        if (style == ButtonStyle.SQUARE) {
            photoroom_button_left_icon?.visibility = if (!this.loading) VISIBLE else GONE
        }
    }

    fun setLoaderTint(color: Int) {
        // Tints the current indeterminate drawable, then wraps it with DrawableCompat and sets the
        // wrapped drawable back on the loader.
        val drawable = photoroom_button_loader.indeterminateDrawable
        drawable.setTint(color)
        val wrappedDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable)
        photoroom_button_loader.indeterminateDrawable = wrappedDrawable
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Redraws after every layout pass, including passes where the size did not change.
        updateBackground()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // onLayout redraws as well, so a resize can lead to two redraws.
        updateBackground()
    }
}
