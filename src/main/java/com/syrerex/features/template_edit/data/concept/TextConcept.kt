/*
 * Turns a concept's coded text into a bitmap. renderText styles the text, picks a typeface,
 * shrinks the text size until the line width fits the canvas, draws it, scales it down to the GL
 * texture limit, and saves it with a solid white mask. The scale property records how that bitmap
 * relates to the base text size, so callers can size it back. updateRender runs the render on a
 * background coroutine and then calls back on the main thread. createFilterItems builds the
 * toolbar actions, wiring the edit, font, color, alignment and background entries to their
 * handlers between the shared delete, arrange, shadow and outline tools.
 */
package com.syrerex.features.template_edit.data.concept

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.Size
import androidx.core.content.res.ResourcesCompat
import app.imageutil.ImageUtils
import app.imageutil.createSolidBitmap
import app.imageutil.dpToPx
import app.imageutil.scaleToFit
import app.render.egl.texture.GlCapabilities
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.hexToColor
import com.syrerex.features.picker_font.data.PhotoRoomFont
import com.syrerex.features.template_edit.data.app.model.Alignment
import com.syrerex.features.template_edit.data.action.Action
import com.syrerex.features.template_edit.data.action.ActionCategory
import com.syrerex.features.template_edit.data.action.EffectKind
import com.syrerex.features.template_edit.data.action.LambdaAction
import com.syrerex.models.CodedText
import com.syrerex.models.ObjectCategory
import com.syrerex.models.TextAttribute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import util.log.Logger
import java.io.File
import java.util.UUID

class TextConcept(
    private var context: Context,
    id: String
) : Concept(id, ObjectCategory.TEXT) {
    /**
     * renderText and font read only the first attribute, and renderText uses first(), so it throws
     * NoSuchElementException when the attribute list is empty.
     */
    var codedText: CodedText = CodedText()

    /**
     * Only renderText sets this, and it stays 1 until a render has run. It is marked transient, so
     * Java serialization skips it.
     */
    @Transient
    var scale: Float = 1.0f
        private set

    /**
     * Builds the concept with a fresh random UUID as its id, then stores the given text.
     */
    constructor(context: Context, codedText: CodedText) : this(context, UUID.randomUUID().toString()) {
        this.context = context
        this.codedText = codedText
    }

    /**
     * Returns the widest line in pixels after splitting the text on newlines. Empty text yields
     * one empty line, whose bounds are empty, so the result is 0.
     */
    private fun measureTextWidth(text: String, paint: Paint): Int {
        val bounds = Rect()
        var maxWidth = 0
        val lines = text.split("\n")
        lines.forEach { line ->
            paint.getTextBounds(line, 0, line.length, bounds)
            // left plus width is the right edge measured from the drawing origin, so any left
            // bearing counts toward the width.
            val lineWidth = bounds.left + bounds.width()
            if (lineWidth > maxWidth) maxWidth = lineWidth
        }
        return maxWidth
    }

    /**
     * Null when the text has no attributes.
     */
    val font: PhotoRoomFont?
        get() {
            val textAttr = codedText.attributes.firstOrNull() ?: return null
            return PhotoRoomFont.fromTextAttribute(context, textAttr)
        }

    /**
     * Centers the source inside the given size by adding a translation to the current transform;
     * the two flags are ignored. For example, size 1000x800 with source 200x100 gives dx 400 and
     * dy 350.
     */
    override fun computeTransform(size: Size, useOnlyImageRatio: Boolean, centerCrop: Boolean) {
        val dx = size.width / 2 - sourceSize.width / 2.0f
        val dy = size.height / 2 - sourceSize.height / 2.0f
        transform.postTranslate(dx, dy)
    }

    suspend fun renderText() {
        val textAttribute = codedText.attributes.first()

        // Both color spans cover the whole text.
        val spannable = SpannableString(codedText.rawText).apply {
            setSpan(
                ForegroundColorSpan(textAttribute.foregroundColor.hexToColor()),
                0,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            setSpan(
                BackgroundColorSpan(textAttribute.backgroundColor.hexToColor()),
                0,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        // Unknown alignment values fall back to centered text
        val textAlignment = Alignment.values().firstOrNull { it.value == textAttribute.alignment }
            ?: Alignment.CENTER
        // ALIGN_NORMAL and ALIGN_OPPOSITE follow text direction, so they map to left and right for
        // left-to-right text.
        val alignment = when (textAlignment) {
            Alignment.LEFT -> Layout.Alignment.ALIGN_NORMAL
            Alignment.CENTER -> Layout.Alignment.ALIGN_CENTER
            Alignment.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
        }
        val paint = TextPaint().apply {
            isAntiAlias = true

            val fontSource = textAttribute.fontSource
            val fontFamily = textAttribute.fontFamily
            val fontName = textAttribute.fontName
            // A Google font is looked up as a cached file named after the family under
            // cacheDir/fonts. If that file is missing or fails to load, the bundled regular font
            // is used instead.
            typeface = if (fontSource == PhotoRoomFont.FontSource.GOOGLE_FONT.toString()) {
                val googleFontCacheDir = File(context.cacheDir, "fonts")
                val googleFontTypeFace = File(googleFontCacheDir, "$fontFamily")

                googleFontTypeFace
                    .takeIf { it.exists() }
                    ?.let {
                        try {
                            Typeface.createFromFile(it.absolutePath)
                        } catch (e: Exception) {
                            Logger.error("Can't load typeface $fontName: ${e.message}")
                            null
                        }
                    }
                    ?: ResourcesCompat.getFont(context, R.font.azo_sans_regular)
            } else {
                // Other fonts use the first asset under fonts whose file name contains fontName,
                // falling back to the bundled regular font.
                context.assets.list("fonts")
                    ?.firstOrNull { it.contains(fontName) }
                    ?.let { Typeface.createFromAsset(context.assets, "fonts/$it") }
                    ?: ResourcesCompat.getFont(context, R.font.azo_sans_regular)
            }
        }

        // Reads the maximum software-canvas bitmap width from a throwaway 1x1 bitmap.
        val maxCanvasWidth = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)).maximumBitmapWidth

        // Text is drawn at 4x its font size for sharpness, and the padding is scaled by the same
        // factor.
        val scaleFactor = 4.0f
        val horizontalMargin = 2.0f.dpToPx()

        var paddingX = horizontalMargin * scaleFactor

        paint.textSize = textAttribute.fontSize * scaleFactor

        // Width is the widest line plus the padding on both sides.
        var renderWidth = measureTextWidth(codedText.rawText, paint) + (paddingX * 2).toInt()

        val step = 1.0f
        var adaptiveScale = scaleFactor

        // Shrink the text until the rendered width fits into a canvas
        while (renderWidth > maxCanvasWidth) {
            adaptiveScale = if (adaptiveScale > step) {
                adaptiveScale - step
            } else {
                adaptiveScale / 2
            }
            paint.textSize = textAttribute.fontSize * adaptiveScale
            paddingX = horizontalMargin * adaptiveScale
            renderWidth = measureTextWidth(codedText.rawText, paint) + (paddingX * 2).toInt()
        }

        // The layout width already includes the padding, so lines measured to fit are not wrapped
        // further.
        val layout = StaticLayout.Builder.obtain(
            spannable,
            0,
            spannable.length,
            paint,
            renderWidth
        )
            .setAlignment(alignment)
            .setLineSpacing(0.0f, 1.0f)
            .setIncludePad(false)
            .build()

        // Together with the translate below, this leaves paddingX on the left, 2*paddingX above
        // and below, and extra room on the right.
        val bitmap = Bitmap.createBitmap(
            renderWidth + (2 * paddingX).toInt(),
            layout.height + (4.0f * paddingX).toInt(),
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        canvas.translate(paddingX, paddingX * 2.0f)

        layout.draw(canvas)

        // The target stays 16 pixels below the GL maximum texture size in both dimensions.
        val maxTextureSize = GlCapabilities.maxTextureSize - 16
        val scaled = bitmap.scaleToFit(
            maxTextureSize,
            maxTextureSize
        )

        // The mask matches the scaled bitmap's size and is fully white.
        val mask = createSolidBitmap(ImageUtils, scaled.width, scaled.height, Color.WHITE)

        // Undoes both the texture downscale and the render multiplier, relative to a 2x base. With
        // no shrink and no downscale, this is 1 * (2/4) = 0.5. An 8000-pixel bitmap scaled to 4000
        // with a multiplier of 2 gives 2 * 1 = 2.
        scale = 1.0f * bitmap.width / scaled.width * (2.0f / adaptiveScale)
        saveSourceBitmap(scaled)
        saveMaskBitmap(mask)
    }

    override fun newConcept(context: Context, id: String): Concept = TextConcept(context, id)

    /**
     * When the super copy is a TextConcept, it gets its own codedText from copy() and a new
     * ArrayList of copied attributes instead of this concept's references.
     */
    override fun copy(context: Context): Concept {
        val concept = super.copy(context)
        val textMaskObject = concept as? TextConcept

        textMaskObject?.run {
            codedText = this@TextConcept.codedText.copy()
            codedText.attributes = ArrayList(this@TextConcept.codedText.attributes.map { it.copy() })
        }

        return concept
    }

    /**
     * Only changes the text attributes; the bitmap stays stale until updateRender runs.
     */
    fun applyFont(photoRoomFont: PhotoRoomFont) {
        codedText.updateFont(photoRoomFont)
    }

    fun updateRender(callback: () -> Unit) {
        // GlobalScope.launch runs on Dispatchers.Default. The callback is posted to the main
        // thread only after renderText returns, so a render that throws never invokes it.
        GlobalScope.launch {
            renderText()
            launch(Dispatchers.Main) {
                callback()
            }
        }
    }

    /**
     * Builds the actions in a fixed order: delete, arrange, edit, font, color, one per alignment,
     * background, shadow, outline.
     */
    override fun createFilterItems(): List<Action> {
        val colorKind = EffectKind.COLOR
        val actions = mutableListOf<Action>()
        actions += deleteTools()
        actions += arrangeTools()

        val editAction = LambdaAction(
            ActionCategory.replaceText,
            "Edit",
            R.string.action_replace,
            R.drawable.ic_edit_text
        )
        // Tapping edit forwards this concept to the handler's onConceptEdit.
        editAction.action = ConceptEditApplier
        actions += listOf(editAction)

        actions += mutableListOf<Action>().apply {
            val fontAction = LambdaAction(
                ActionCategory.font,
                "font.more",
                R.string.generic_button_more,
                R.drawable.ic_more_horizontal
            )
            fontAction.action = ConceptSelectedNotifier
            add(fontAction)
        }

        val colorAction = LambdaAction(
            ActionCategory.color,
            colorKind.key,
            R.string.action_color,
            R.drawable.ic_color
        )
        colorAction.action = ColorPickerOpener(this)
        actions += listOf(colorAction)

        actions += mutableListOf<Action>().apply {
            // Creates one action per Alignment value, keyed by its value as a string. Both when
            // expressions are exhaustive, so a new enum constant needs its own title and icon
            // here.
            for (alignment in Alignment.values()) {
                val title = when (alignment) {
                    Alignment.LEFT -> R.string.alignment_left
                    Alignment.CENTER -> R.string.alignment_center
                    Alignment.RIGHT -> R.string.alignment_right
                }
                val icon = when (alignment) {
                    Alignment.LEFT -> R.drawable.ic_text_align_left
                    Alignment.CENTER -> R.drawable.ic_text_align_centered
                    Alignment.RIGHT -> R.drawable.ic_text_align_right
                }
                val alignmentAction = LambdaAction(
                    ActionCategory.alignment,
                    alignment.value.toString(),
                    title,
                    icon
                )
                alignmentAction.action = TextAlignmentLauncher(alignment)
                add(alignmentAction)
            }
        }

        // Shares the color key with the color action and is told apart only by its category.
        val backgroundAction = LambdaAction(
            ActionCategory.background,
            colorKind.key,
            R.string.action_background,
            R.drawable.ic_fill
        )
        backgroundAction.action = TextBackgroundColorAction(this)
        actions += listOf(backgroundAction)
        actions += shadowTools()
        actions += outlineTools()

        return actions
    }
}
