package com.syrerex.features.template_edit.data.concept

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.util.Size
import app.imageutil.saveJpg
import app.imageutil.savePng
import app.imageutil.scaleToFit
import app.render.egl.TextureHolder
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.action.Action
import com.syrerex.features.template_edit.data.action.ActionCategory
import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.features.template_edit.data.action.ActionKind
import com.syrerex.features.template_edit.data.action.EffectKind
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.features.template_edit.data.action.LambdaAction
import com.syrerex.features.template_edit.data.effects.MaskEffect
import com.syrerex.features.template_edit.data.effects.ReflectionEffect
import com.syrerex.models.CodedConcept
import com.syrerex.models.LabeledMask
import com.syrerex.models.ObjectCategory
import com.syrerex.photograph.core.PGImage
import com.syrerex.photograph.filters.PGMaskFilter
import com.syrerex.photograph.utils.applying
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One layer of a template: a source image, a mask (white where the source shows) and a chain of
 * filters, placed on the template by transform. Both bitmaps are files in the concept's folder of
 * the template (image.jpg and mask.png, see SaveConceptAssetsContinuation); they are read from
 * those files, written back to them, and the last ones are kept in memory.
 */
open class Concept(val id: String, category: ObjectCategory) {

    /**
     * A concept with a new random id (called as Concept(label) and Concept(name = label)).
     */
    constructor(name: ObjectCategory) : this(UUID.randomUUID().toString(), name)

    enum class BoundingBoxFitMode {
        // The visible part fits inside the box, centred.
        FIT_IN_BOX,
        // The visible part's longer side takes the box's longer side, centred.
        SAME_MAX_DIMENSION
    }

    var label: ObjectCategory = category

    var codedConcept: CodedConcept = CodedConcept()

    /**
     * The concept's folder in the template directory, "<label>_<id>": CodedConcept.id reads the
     * id back as the part after the first "_".
     */
    open val dirName: String
        get() = "${label.label}_$id"

    /**
     * The blend mode the concept is drawn with (CodedConcept.blendMode).
     */
    var filterName: String = "CISourceOverCompositing"

    /**
     * Maps source pixels to template pixels. Touch editing sets a new matrix; the others change it
     * in place.
     */
    var transform = Matrix()

    var sourceFile: File? = null
        set(value) {
            field = value
            clearSourceImage(null)
        }

    var maskFile: File? = null
        set(value) {
            field = value
            clearMaskImage(null)
        }

    /**
     * Changes with either file, so previews made from them can be reused until then.
     */
    val fileSize: Long
        get() = (sourceFile?.length() ?: 0L) + (maskFile?.length() ?: 0L)

    var onChangedListener: ((Concept) -> Unit)? = null

    private val previewListeners = mutableListOf<WeakReference<TextureHolder>>()

    private var sourceBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null
    private var sourceImage: PGImage? = null
    private var maskImage: PGImage? = null
    private var size: Size? = null
    private var visibleBox: RectF? = null
    private var preview: Bitmap? = null

    // region Tools

    /**
     * The applied filters, in the order they are rendered. Setting them redraws the concept.
     */
    var filters: List<FilterAction> = listOf()
        set(value) {
            field = value
            notifyPreviewListeners()
        }

    /**
     * Every tool of the concept, built once: a filter in filters is the same object as its tool,
     * so both edit the same effect.
     */
    val filterItems: List<Action> by lazy { createFilterItems() }

    /**
     * The tools shown. The per-colour background fills are left out: the colour picker fill
     * offers those colours, and they stay in filterItems so that older templates' actions
     * ("CF0", "CF1", …) still find them by name.
     */
    val visibleFilterItems: List<Action>
        get() = filterItems.filterNot { it.name.startsWith(EffectKind.FILL_BACKGROUND_COLOR_OLD.key) }

    /**
     * The tools of a cut-out: delete, arrange, the cut-out presets, adjustments, effects, a fill
     * colour, then blur, filter, shadow and outline.
     */
    open fun createFilterItems(): List<Action> {
        val list = mutableListOf<Action>()
        list.addAll(deleteTools())
        list.addAll(arrangeTools())
        list.addAll(
            listOf(
                LambdaAction(ActionCategory.cutout, LabeledMask.MaskType.FREE.name, R.string.action_cutout_free, R.drawable.ic_scissors)
                    .apply { action = FreeModeSetter },
                LambdaAction(ActionCategory.cutout, LabeledMask.MaskType.GRAPHICS.name, R.string.action_cutout_graphics, R.drawable.ic_scissors)
                    .apply { action = GraphicsModeSetter },
                LambdaAction(ActionCategory.cutout, LabeledMask.MaskType.OBJECT.name, R.string.action_cutout_object, R.drawable.ic_scissors)
                    .apply { action = ObjectModeSetter },
                LambdaAction(ActionCategory.cutout, LabeledMask.MaskType.PERSON.name, R.string.action_cutout_person, R.drawable.ic_scissors)
                    .apply { action = PersonModeSetter }
            )
        )
        list.addAll(adjustTools())
        list.addAll(
            listOf(
                LambdaAction(ActionCategory.effect, EffectKind.EFFECT_NONE.key, R.string.action_none, R.drawable.ic_none)
                    .apply { action = RemoveMatchingActions },
                FilterAction(ActionCategory.effect, EffectKind.EFFECT_REFLECTION.key, R.string.action_effect_reflection, R.drawable.ic_effect, ActionKind.EFFECT, ReflectionEffect())
            )
        )
        val fill = MaskEffect()
        list.add(
            FilterAction(ActionCategory.fill, EffectKind.FILL_COLOR.key, R.string.action_fill, R.drawable.ic_fill, ActionKind.FILL,
                fill, fill.colorParameter, FilterAction.InputControl.COLOR_PICKER)
                .apply { action = ColorPickerLauncher(fill, this) }
        )
        list.addAll(blurTools())
        list.addAll(filterTools())
        list.addAll(shadowTools())
        list.addAll(outlineTools())
        return list
    }

    fun deleteTools(): List<Action> = deleteAction

    fun arrangeTools(): List<Action> = arrangeActions

    fun adjustTools(): List<Action> = adjustActions

    fun blurTools(): List<Action> = blurActions

    fun filterTools(): List<Action> = filterActions

    fun shadowTools(): List<Action> = shadowActions

    fun outlineTools(): List<Action> = outlineActions

    // endregion

    // region Bitmaps

    /**
     * The source image: the one in memory, else read from sourceFile.
     */
    fun loadSourceBitmap(): Bitmap = sourceBitmap ?: decode(sourceFile!!).also { sourceBitmap = it }

    fun getSourceBitmap(): Bitmap = loadSourceBitmap()

    fun getBaseBitmap(): Bitmap = loadSourceBitmap()

    fun imageBitmap(): Bitmap = loadSourceBitmap()

    /**
     * The whole source image, as sent to the guided cut-out (its mask comes back at this size).
     */
    fun getPreviewBitmap(): Bitmap = loadSourceBitmap()

    /**
     * The mask: the one in memory, else read from maskFile.
     */
    fun loadMaskBitmap(): Bitmap = maskBitmap ?: decode(maskFile!!).also { maskBitmap = it }

    fun getMaskBitmap(): Bitmap = loadMaskBitmap()

    fun maskBitmap(): Bitmap = loadMaskBitmap()

    /**
     * Replaces the source kept in memory (null: read the file again when next needed) and drops
     * what was made from it.
     */
    fun clearSourceImage(bitmap: Bitmap?) {
        sourceBitmap = bitmap
        sourceImage = null
        size = null
        preview = null
    }

    fun clearMaskImage(bitmap: Bitmap?) {
        maskBitmap = bitmap
        maskImage = null
        visibleBox = null
        preview = null
    }

    /**
     * Keeps bitmap as the source and writes it over sourceFile when the concept has one: PNG for
     * text, which has an alpha channel, JPEG otherwise (as SaveConceptAssetsContinuation does).
     */
    suspend fun saveSourceBitmap(bitmap: Bitmap) {
        clearSourceImage(bitmap)
        withContext(Dispatchers.IO) {
            sourceFile?.let { file ->
                if (label == ObjectCategory.TEXT) file.savePng(bitmap, 100) else file.saveJpg(bitmap, 100)
            }
        }
        notifyPreviewListeners()
    }

    suspend fun saveMaskBitmap(bitmap: Bitmap) {
        clearMaskImage(bitmap)
        withContext(Dispatchers.IO) {
            maskFile?.savePng(bitmap, 100)
        }
        notifyPreviewListeners()
    }

    /**
     * The source cut out by the mask, at full size.
     */
    fun getResultBitmap(): Bitmap = cutOut(loadSourceBitmap(), loadMaskBitmap())

    /**
     * The cut-out with its longer side at most maxSize; null when the concept has no image yet.
     */
    fun getDownscaledPreview(maxSize: Float = PREVIEW_SIZE): Bitmap? {
        if (sourceBitmap == null && sourceFile == null) return null
        val source = loadSourceBitmap().scaleToFit(maxSize.toInt(), maxSize.toInt())
        return cutOut(source, loadMaskBitmap())
    }

    /**
     * The small cut-out shown in the layer list; kept until the concept changes.
     */
    suspend fun getPreview(): Bitmap? = withContext(Dispatchers.IO) {
        preview ?: getDownscaledPreview().also { preview = it }
    }

    private fun decode(file: File): Bitmap =
        BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 })

    /**
     * Each source pixel keeps its colour and takes the mask's coverage (white and opaque: all of
     * it) as alpha. The mask is scaled to the source first.
     */
    private fun cutOut(source: Bitmap, mask: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        val fitted = if (mask.width == width && mask.height == height) mask else Bitmap.createScaledBitmap(mask, width, height, true)
        val pixels = IntArray(width * height)
        val coverage = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        fitted.getPixels(coverage, 0, width, 0, 0, width, height)
        for (i in pixels.indices) {
            val alpha = Color.alpha(pixels[i]) * visibility(coverage[i]) / 255
            pixels[i] = (pixels[i] and 0x00FFFFFF) or (alpha shl 24)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    // 0..255: how much of the source a mask pixel lets through (its white, times its alpha).
    private fun visibility(maskPixel: Int): Int = Color.red(maskPixel) * Color.alpha(maskPixel) / 255

    // endregion

    // region Geometry

    val sourceSize: Size
        get() = size ?: readSize().also { size = it }

    val imageSize: Size
        get() = sourceSize

    private fun readSize(): Size {
        sourceBitmap?.let { return Size(it.width, it.height) }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        sourceFile?.let { BitmapFactory.decodeFile(it.path, options) }
        return Size(options.outWidth.coerceAtLeast(0), options.outHeight.coerceAtLeast(0))
    }

    /**
     * The box around the visible (masked-in) pixels, as fractions of the source size; empty when
     * nothing shows.
     */
    val pixelBox: RectF
        get() = visibleBox ?: findVisibleBox(loadMaskBitmap()).also { visibleBox = it }

    val boundingBox: RectF
        get() = pixelBox

    /**
     * Extent of the last render, in source pixels: filters such as shadows and outlines reach
     * past the source.
     */
    var imageExtent: RectF? = null
        private set

    private fun findVisibleBox(mask: Bitmap): RectF {
        val width = mask.width
        val height = mask.height
        val pixels = IntArray(width * height)
        mask.getPixels(pixels, 0, width, 0, 0, width, height)
        var left = width
        var top = height
        var right = -1
        var bottom = -1
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (visibility(pixels[y * width + x]) > 0) {
                    left = min(left, x)
                    right = max(right, x)
                    top = min(top, y)
                    bottom = max(bottom, y)
                }
            }
        }
        if (right < 0) return RectF()
        return RectF(left.toFloat() / width, top.toFloat() / height, (right + 1f) / width, (bottom + 1f) / height)
    }

    /**
     * Places the source on a template of this size, centred. force and fill make it cover the
     * template (backgrounds and overlays); otherwise it fits inside.
     */
    open fun computeTransform(size: Size, force: Boolean = false, fill: Boolean = false) {
        place(size, cover = force || fill, center = true)
    }

    /**
     * Fits the source inside the canvas, centred or from the top-left corner.
     */
    fun fitToCanvas(canvasSize: Size, center: Boolean) {
        place(canvasSize, cover = false, center = center)
    }

    private fun place(size: Size, cover: Boolean, center: Boolean) {
        val source = sourceSize
        val widthRatio = size.width.toFloat() / source.width
        val heightRatio = size.height.toFloat() / source.height
        val scale = if (cover) max(widthRatio, heightRatio) else min(widthRatio, heightRatio)
        transform.setScale(scale, scale)
        if (center) {
            transform.postTranslate((size.width - source.width * scale) / 2f, (size.height - source.height * scale) / 2f)
        }
    }

    /**
     * Places the visible part of the source (pixelBox) in box, a rectangle of the template: used
     * when a new image takes the place of another.
     */
    fun fitToPreviousBox(box: RectF, mode: BoundingBoxFitMode) {
        val source = sourceSize
        val content = RectF(
            pixelBox.left * source.width, pixelBox.top * source.height,
            pixelBox.right * source.width, pixelBox.bottom * source.height
        )
        if (content.isEmpty) content.set(0f, 0f, source.width.toFloat(), source.height.toFloat())
        val scale = when (mode) {
            BoundingBoxFitMode.FIT_IN_BOX -> min(box.width() / content.width(), box.height() / content.height())
            BoundingBoxFitMode.SAME_MAX_DIMENSION -> max(box.width(), box.height()) / max(content.width(), content.height())
        }
        transform.setScale(scale, scale)
        transform.postTranslate(box.centerX() - content.centerX() * scale, box.centerY() - content.centerY() * scale)
    }

    /**
     * Concepts keep their place when the template is resized; the watermark moves.
     */
    open fun onTemplateSizeChanged(templateSize: Size) {
    }

    /**
     * Places a concept new to the template: fitted inside it and centred.
     */
    fun addToTemplate(templateSize: Size, updateRecentUsage: Boolean) {
        computeTransform(templateSize)
        refresh(templateSize, updateRecentUsage)
    }

    /**
     * After the concept's files were written: the images are read again, the template size is
     * passed on, and with updateRecentUsage the renderers and previews that use the concept redraw
     * it.
     */
    fun refresh(templateSize: Size, updateRecentUsage: Boolean) {
        clearSourceImage(null)
        clearMaskImage(null)
        onTemplateSizeChanged(templateSize)
        if (updateRecentUsage) {
            notifyPreviewListeners()
        }
    }

    // endregion

    // region Rendering

    /**
     * A texture holder for a renderer's copy of the concept; notifyPreviewListeners marks it
     * stale.
     */
    fun addPreviewListener(): TextureHolder = TextureHolder().also {
        previewListeners.removeAll { ref -> ref.get() == null }
        previewListeners.add(WeakReference(it))
    }

    fun notifyPreviewListeners() {
        preview = null
        previewListeners.removeAll { it.get() == null }
        previewListeners.forEach { it.get()?.markDirty() }
        onChangedListener?.invoke(this)
    }

    /**
     * The source, masked, then through each filter's effect in order; null without a source.
     * The images made from the bitmaps are kept until the bitmaps change.
     */
    fun render(): PGImage? {
        if (sourceBitmap == null && sourceFile == null) return null
        val source = sourceImage ?: PGImage(loadSourceBitmap()).also { sourceImage = it }
        val mask = maskImage ?: PGImage(loadMaskBitmap()).also { maskImage = it }
        val masked = source.applying(PGMaskFilter()) { it.maskImage = mask }
        return filters.fold(masked) { image, filter -> filter.effect.apply(image, this) }
            .also { imageExtent = it.extent() }
    }

    // endregion

    /**
     * Opens the picker that replaces the concept's image; a plain cut-out has none (it is replaced
     * through the scan screen).
     */
    open fun loadFromPicker(session: ActionHandler?) {
    }

    /**
     * A concept of the same kind with a new id, at the same place, with the same filters (each one
     * re-applied from its coded form to the copy's own tool of that name). The copy reads the
     * same source and mask files until its own are written.
     */
    open fun copy(context: Context): Concept {
        val concept = newConcept(context, UUID.randomUUID().toString())
        concept.label = label
        concept.codedConcept = codedConcept.copy()
        concept.filterName = filterName
        concept.transform.set(transform)
        concept.sourceFile = sourceFile
        concept.maskFile = maskFile
        filters.forEach { filter ->
            concept.filterItems.firstOrNull { it.name == filter.name }?.let {
                it.applyAttributes(filter.toCodedAction())
                it.apply(concept, null)
            }
        }
        return concept
    }

    /**
     * A new concept of this kind for copy; kinds with other constructors override it.
     */
    protected open fun newConcept(context: Context, id: String): Concept = Concept(id, label)

    companion object {
        private const val PREVIEW_SIZE = 256f
    }
}
