/*
 * Provides top-level and extension helpers for dimensions, view animation and visibility, Glide
 * image loading, bitmap transforms, offscreen rendering, file and zip I/O, and number formatting.
 * None of them keeps state: each call works only on its arguments, the platform services it
 * reaches and the libraries it calls. The three image loaders each build a RequestOptions and pass
 * it to one private load function, and ShadowTransformation plugs into those options. Many
 * functions are alternate names that forward to one implementation, with JvmName keeping their
 * Java signatures apart.
 */
package app.imageutil

import android.animation.TimeInterpolator
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.syrerex.models.ImageFormat
import com.syrerex.photograph.core.PGContext
import com.syrerex.photograph.core.PGImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The shared view, bitmap, file and number helpers. Java calls them through ImageUtilsKt. Sizes in
 * dp use the system display density.
 */

object ImageConfig
/**
 * Both aliases name the same object, so an extension declared on ImageConfig, such as
 * createSolidBitmap, can be called through any of the three names.
 */
typealias ImageUtils = ImageConfig
typealias BitmapUtil = ImageConfig

/**
 * Exists only as the receiver that groups decodeBase64.
 */
object BitmapDecoder

/**
 * The empty companion lets extensions be declared on MatrixUtil.Companion and called on the class
 * name.
 */
class MatrixUtil {
    companion object
}

// Dimensions

fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

/**
 * Rounds to the nearest pixel: 3 dp at density 2.75 is 8.25 and becomes 8.
 */
fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat()).roundToInt()

/**
 * Without the JvmName, this extension would compile to dpToPx(float), the same JVM signature as
 * the top-level function above.
 */
@JvmName("floatDpToPx")
fun Float.dpToPx(): Float = dpToPx(this)

@JvmName("intDpToPx")
fun Int.dpToPx(): Int = dpToPx(this)

/**
 * In property form the getter compiles to getDpToPx(int), so it needs no JvmName.
 */
val Int.dpToPx: Int
    get() = dpToPx(this)

fun dpToPxFloat(dp: Float): Float = dpToPx(dp)

/**
 * Unlike Int.dpToPx, the result is not rounded.
 */
fun Int.toPx(): Float = dpToPx(toFloat())

/**
 * Uses the given context's resources, not the system ones that dpToPx reads.
 */
fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

/**
 * JvmName avoids a clash with getScreenWidth(Context), which this extension would otherwise
 * compile to.
 */
@JvmName("contextScreenWidth")
fun Context.getScreenWidth(): Int = getScreenWidth(this)

@JvmName("contextScreenHeight")
fun Context.getScreenHeight(): Int = getScreenHeight(this)

// Views

/**
 * Shows the view and fades it from toAlpha (the start alpha, by default the current one) to 1.
 */
fun View.fadeIn(
    toAlpha: Float = alpha,
    delay: Long = 0L,
    duration: Long = 300L,
    interpolator: TimeInterpolator? = null,
    endAction: (() -> Unit)? = null
) {
    // The start alpha is set before the view becomes visible, so no frame shows at the old alpha.
    // With the default, a view already at alpha 1 shows no fade.
    alpha = toAlpha
    visibility = View.VISIBLE
    // An interpolator is applied only when one is given. The end action runs when the animation
    // ends, not when it is cancelled.
    animate().alpha(1f).setStartDelay(delay).setDuration(duration)
        .also { animator -> interpolator?.let { animator.interpolator = it } }
        .withEndAction { endAction?.invoke() }
        .start()
}

/**
 * Fades the view to toAlpha, then makes it INVISIBLE when hideElseGone is set and GONE otherwise.
 */
fun View.fadeOut(
    toAlpha: Float = 0f,
    delay: Long = 0L,
    duration: Long = 300L,
    hideElseGone: Boolean = false,
    endAction: (() -> Unit)? = null
) {
    // Visibility changes only in the end action, so the view keeps its layout space while it
    // fades. A cancelled fade leaves it visible at whatever alpha it reached.
    animate().alpha(toAlpha).setStartDelay(delay).setDuration(duration)
        .withEndAction {
            visibility = if (hideElseGone) View.INVISIBLE else View.GONE
            endAction?.invoke()
        }
        .start()
}

/** Shows the view and scales it from fromScale up to full size with a small overshoot. */
fun View.popIn(fromScale: Float = 0f, delay: Long = 0L, duration: Long = 300L) {
    // Scale is set before showing, so the first visible frame is already small.
    scaleX = fromScale
    scaleY = fromScale
    visibility = View.VISIBLE
    animate().scaleX(1f).scaleY(1f).setStartDelay(delay).setDuration(duration)
        .setInterpolator(OvershootInterpolator()).start()
}

fun View.animateScale(toScale: Float = 0f, duration: Long = 300L, endAction: (() -> Unit)? = null) {
    // The start delay is reset to 0 because a view's animator keeps the delay set by its earlier
    // animations.
    animate().scaleX(toScale).scaleY(toScale).setStartDelay(0L).setDuration(duration)
        .withEndAction { endAction?.invoke() }
        .start()
}

fun View.animateTranslate(translationY: Float, duration: Long = 300L, startDelay: Long = 0L) {
    animate().translationY(translationY).setStartDelay(startDelay).setDuration(duration).start()
}

fun View.showView() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun hideKeyboard(view: View) {
    val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(view.windowToken, 0)
}

@JvmName("viewHideKeyboard")
fun View.hideKeyboard() = hideKeyboard(this)

/**
 * Inflated with the parent's layout params but not attached; the caller adds the view.
 */
fun ViewGroup.inflateView(@LayoutRes layout: Int): View =
    LayoutInflater.from(context).inflate(layout, this, false)

fun collapseBottomSheet(bottomSheet: BottomSheetBehavior<*>) {
    bottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
}

/**
 * Sets the only transition listener, replacing any earlier one; the other three events are
 * ignored.
 */
fun MotionLayout.setOnTransitionCompleted(action: () -> Unit) {
    setTransitionListener(object : MotionLayout.TransitionListener {
        override fun onTransitionStarted(layout: MotionLayout?, startId: Int, endId: Int) {}
        override fun onTransitionChange(layout: MotionLayout?, startId: Int, endId: Int, progress: Float) {}
        override fun onTransitionTrigger(layout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {}
        override fun onTransitionCompleted(layout: MotionLayout?, currentId: Int) = action()
    })
}

/** Tints the image through its colour filter, so clearColorFilter removes it again. */
fun ImageView.setTint(@ColorInt color: Int) {
    // SRC_IN keeps the image's alpha and replaces its colour, so transparent areas stay
    // transparent.
    setColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun ImageView.tintColor(@ColorInt color: Int) = setTint(color)

/** A context is valid unless it is an activity that is finishing or destroyed. */
fun Context.isContextValid(): Boolean = (this as? Activity)?.let { !it.isFinishing && !it.isDestroyed } ?: true

fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Returns false both when there is no active network and when it is not connected.
    return manager.activeNetworkInfo?.isConnected == true
}

@JvmName("contextNetworkAvailable")
fun Context.isNetworkAvailable(): Boolean = isNetworkAvailable(this)

// Image loading (Glide)

/**
 * Loads file (a File, Uri, URL string, Bitmap or storage reference) into the view. callback gets
 * the loaded drawable and its bitmap before they are shown.
 */
fun ImageView.loadImage(
    file: Any?,
    isRemote: Boolean = false,
    crossFade: Boolean = false,
    centerCrop: Boolean = false,
    fitCenter: Boolean = false,
    size: Int = 0,
    skipMemoryCache: Boolean = false,
    key: String? = null,
    enableCircularCache: Boolean = false,
    isFullscreen: Boolean = false,
    addFade: Boolean = false,
    enableRadius: Boolean = false,
    dynamicTransition: Boolean = false,
    radius: Int = 0,
    dropShadowDepth: Boolean = false,
    resize: Int = 0,
    callback: ((Drawable, Bitmap) -> Unit)? = null
) {
    // Memory caching is skipped only on request. Disk caching stays at Glide's default unless
    // isRemote is set.
    var options = RequestOptions().skipMemoryCache(skipMemoryCache)
    if (centerCrop) options = options.centerCrop()
    if (fitCenter) options = options.fitCenter()
    if (enableCircularCache) options = options.circleCrop()
    if (enableRadius && radius > 0) options = options.transform(RoundedCorners(radius))
    // A positive resize pads the image by that many pixels. dropShadowDepth alone draws the shadow
    // with zero padding and a 1 px blur.
    if (resize > 0 || dropShadowDepth) options = options.transform(ShadowTransformation(resize, dropShadowDepth))
    if (size > 0) options = options.override(size)
    // Applied after size, so isFullscreen wins when both are set and the image loads at its
    // original size.
    if (isFullscreen) options = options.override(Target.SIZE_ORIGINAL)
    if (isRemote) options = options.diskCacheStrategy(DiskCacheStrategy.ALL)
    // A different key makes Glide treat the same model as a new image and skip earlier cached
    // results.
    if (key != null) options = options.signature(ObjectKey(key))
    // Any of the three fade flags turns the transition on; only dynamicTransition also fades out
    // the previous image.
    load(file, options, crossFade || addFade || dynamicTransition, dynamicTransition, callback)
}

fun ImageView.loadImage(
    url: String?,
    withCache: Boolean,
    withPlaceholder: Boolean,
    withCrossFade: Boolean,
    onImageLoad: ((Drawable, Bitmap) -> Unit)?
) {
    var options = RequestOptions()
    // Without cache, both the memory and disk caches are bypassed, so every call fetches the URL
    // again.
    if (!withCache) options = options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
    if (withPlaceholder) options = options.placeholder(ColorDrawable(Color.LTGRAY))
    load(url, options, withCrossFade, false, onImageLoad)
}

/**
 * Loads a file, URL or storage reference. ignoreExif has no Glide 4.11 option: the previews loaded
 * here are written by the app and carry no orientation tag.
 */
fun ImageView.loadDrawable(
    model: Any?,
    skipCache: Boolean = false,
    ignoreExif: Boolean = false,
    fadeIn: Boolean = false,
    centerCrop: Boolean = false,
    callback: ((Drawable, Bitmap) -> Unit)? = null
) {
    var options = RequestOptions()
    if (skipCache) options = options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
    if (centerCrop) options = options.centerCrop()
    load(model, options, fadeIn, false, callback)
}

fun ImageView.clearImage() {
    // Clearing cancels any pending request for this view before the drawable is removed.
    Glide.with(this).clear(this)
    setImageDrawable(null)
}

private fun ImageView.load(
    model: Any?,
    options: RequestOptions,
    fade: Boolean,
    crossFadeEnabled: Boolean,
    callback: ((Drawable, Bitmap) -> Unit)?
) {
    var request = Glide.with(this).load(model).apply(options)
    if (fade) {
        // With cross-fade disabled, the new drawable fades in over the old one, which is not faded
        // out.
        val factory = DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(crossFadeEnabled).build()
        request = request.transition(DrawableTransitionOptions.withCrossFade(factory))
    }
    if (callback != null) {
        // Glide would begin an equal earlier request on this view again, with that request's
        // listener: cleared first, this call's callback is the one that runs.
        Glide.with(this).clear(this)
        request = request.listener(object : RequestListener<Drawable> {
            // Returning false lets Glide handle the failure as usual, such as showing an error
            // drawable if one is set.
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) = false

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                // The callback runs only for a non-null resource. Returning false then lets Glide
                // put the drawable into the view as usual.
                resource?.let { callback(it, it.toBitmap()) }
                return false
            }
        })
    }
    // The view itself is the target, so Glide sizes the load to the view unless an override was
    // set.
    request.into(this)
}

/** Adds padding px around the image and, with shadow, draws a soft shadow under it. */
private class ShadowTransformation(private val padding: Int, private val shadow: Boolean) : BitmapTransformation() {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // outWidth and outHeight are ignored: a 100x80 image with padding 10 becomes 120x100 and
        // is drawn at (10, 10).
        val result = pool.get(toTransform.width + 2 * padding, toTransform.height + 2 * padding, Bitmap.Config.ARGB_8888)
        // Pooled bitmaps may hold old pixels, so the result is cleared first.
        result.eraseColor(Color.TRANSPARENT)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Padding 10 gives a blur radius of 6 and a downward offset of 2.5 px in translucent
        // black.
        if (shadow) paint.setShadowLayer(padding / 2f + 1f, 0f, padding / 4f, Color.argb(96, 0, 0, 0))
        Canvas(result).drawBitmap(toTransform, padding.toFloat(), padding.toFloat(), paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The key holds both settings, so results with different padding or shadow are cached
        // apart.
        messageDigest.update("app.imageutil.ShadowTransformation:$padding:$shadow".toByteArray())
    }

    /**
     * equals and hashCode agree with the disk key, which Glide's memory cache relies on to match
     * requests.
     */
    override fun equals(other: Any?) = other is ShadowTransformation && other.padding == padding && other.shadow == shadow

    /**
     * Distinct for each pair: padding 10 gives 21 with shadow and 20 without.
     */
    override fun hashCode() = padding * 2 + if (shadow) 1 else 0
}

/**
 * Returns null when no stream can be opened or the data cannot be decoded; the stream is closed
 * either way.
 */
fun loadBitmapFromUri(uri: Uri, context: Context): Bitmap? =
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

@JvmName("uriLoadBitmap")
fun Uri.loadBitmapFromUri(context: Context): Bitmap? = loadBitmapFromUri(this, context)

// Bitmaps

fun ImageConfig.createSolidBitmap(width: Int, height: Int, @ColorInt color: Int): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

/**
 * Without the JvmName, the extension above would compile to the same JVM signature as this
 * function.
 */
@JvmName("createSolidBitmapWith")
fun createSolidBitmap(config: ImageConfig, width: Int, height: Int, @ColorInt color: Int): Bitmap =
    config.createSolidBitmap(width, height, color)

fun BitmapDecoder.decodeBase64(encoded: String): Bitmap {
    // Base64.decode throws IllegalArgumentException on malformed input.
    val bytes = Base64.decode(encoded, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

/** Scales down, keeping the aspect ratio, to fit within maxWidth x maxHeight; never scales up. */
fun Bitmap.scaleToFit(maxWidth: Int, maxHeight: Int): Bitmap {
    // Returns this same bitmap when it already fits.
    if (width <= maxWidth && height <= maxHeight) return this
    // Fitting 4000x3000 into 1080x1080 gives scales of 0.27 and 0.36. The smaller one wins, giving
    // 1080x810.
    val scale = min(maxWidth.toFloat() / width, maxHeight.toFloat() / height)
    // coerceAtLeast(1) keeps a thin side from rounding to 0, which createScaledBitmap rejects:
    // 1000x2 fitted into 100x100 gives 100x1.
    return Bitmap.createScaledBitmap(this, (width * scale).roundToInt().coerceAtLeast(1), (height * scale).roundToInt().coerceAtLeast(1), true)
}

/**
 * Stretches to the other bitmap's exact size without keeping the aspect ratio.
 */
fun Bitmap.scaleToMatch(other: Bitmap): Bitmap = Bitmap.createScaledBitmap(this, other.width, other.height, true)

fun Bitmap.scaleBitmap(factor: Float): Bitmap =
    Bitmap.createScaledBitmap(this, (width * factor).roundToInt().coerceAtLeast(1), (height * factor).roundToInt().coerceAtLeast(1), true)

fun Bitmap.roundCorners(radius: Float): Bitmap {
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // The clamped shader paints the bitmap inside the rounded rectangle, and pixels outside the
    // corners stay transparent.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(this@roundCorners, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
    Canvas(result).drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
    return result
}

/** A copy in one colour that keeps this bitmap's alpha. */
fun Bitmap.tintBitmap(color: Color): Bitmap {
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // SRC_IN takes the colour and keeps each pixel's alpha from this bitmap.
    val paint = Paint().apply { colorFilter = PorterDuffColorFilter(color.toArgb(), PorterDuff.Mode.SRC_IN) }
    Canvas(result).drawBitmap(this, 0f, 0f, paint)
    return result
}

fun Bitmap.tintWhite(): Bitmap = tintBitmap(Color.valueOf(Color.WHITE))

/** Renders the image through the native context into an offscreen surface of its extent. */
fun PGImage.renderToBitmap(): Bitmap {
    // The extent is truncated to whole pixels.
    val width = extent().width().toInt()
    val height = extent().height().toInt()
    val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 1)
    val configs = arrayOfNulls<EGLConfig>(1)
    // Asks for one RGBA 8888 config that supports OpenGL ES 3.
    EGL14.eglChooseConfig(display, intArrayOf(
        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGL14.EGL_NONE
    ), 0, configs, 0, 1, IntArray(1), 0)
    val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
    // An offscreen pbuffer the size of the image is the render target.
    val surface = EGL14.eglCreatePbufferSurface(display, configs[0], intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE), 0)
    // Making the context current on this thread lets PGContext's rendering and glReadPixels reach
    // the pbuffer.
    EGL14.eglMakeCurrent(display, surface, surface, context)
    GLES20.glViewport(0, 0, width, height)
    PGContext().render(this)
    // Four bytes per pixel, matching the RGBA unsigned-byte read below and the ARGB_8888 bitmap.
    val pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN)
    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
    // Leaves the calling thread with no current EGL context, whatever it had before.
    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    EGL14.eglDestroySurface(display, surface)
    EGL14.eglDestroyContext(display, context)
    // copyPixelsFromBuffer reads from the buffer's position, so the position is moved back to the
    // start.
    pixels.rewind()
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(pixels) }
}

// Files

fun File.saveJpg(bitmap: Bitmap, quality: Int = 100) {
    // The stream is closed after compressing; quality ranges from 0 to 100.
    outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
}

fun File.savePng(bitmap: Bitmap, quality: Int = 100) {
    // PNG is lossless, so the compressor ignores the quality argument.
    outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, quality, it) }
}

/** Zips the folders of sourceDir whole and, of its own files, those whose names are in names, at their paths in sourceDir. */
fun zipDirectory(sourceDir: File, zipFile: File, names: List<String>) {
    // Example: with names [a.json] and a.json, b.json and img/x.png in sourceDir, the entries are
    // a.json and img/x.png. Entry names use / on every platform.
    ZipOutputStream(zipFile.outputStream()).use { zip ->
        sourceDir.walkTopDown().filter { it.isFile && (it.parentFile != sourceDir || it.name in names) }.forEach { file ->
            zip.putNextEntry(ZipEntry(file.relativeTo(sourceDir).invariantSeparatorsPath))
            // Each file's bytes go into their own entry, which closeEntry ends before the next one
            // starts.
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }
}

fun unzip(zipFile: File, targetDirectory: File) {
    ZipInputStream(zipFile.inputStream()).use { zip ->
        generateSequence { zip.nextEntry }.forEach { entry ->
            val file = File(targetDirectory, entry.name)
            // Entries whose resolved path falls outside targetDirectory, such as ../x, are
            // skipped. File.startsWith compares whole path components, so a sibling folder whose
            // name only begins with the same text does not pass.
            if (!file.canonicalFile.startsWith(targetDirectory.canonicalFile)) return@forEach
            if (entry.isDirectory) {
                file.mkdirs()
            } else {
                // Parent folders are created because a zip need not list directory entries before
                // their files.
                file.parentFile?.mkdirs()
                // copyTo reads only up to the end of the current entry.
                file.outputStream().use { zip.copyTo(it) }
            }
        }
    }
}

/** Copies the file into the shared pictures collection; true when it was written. */
fun saveToGallery(file: File, context: Context, format: ImageFormat): Boolean {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        // Any format other than PNG is labelled JPEG.
        put(MediaStore.Images.Media.MIME_TYPE, if (format == ImageFormat.PNG) "image/png" else "image/jpeg")
    }
    // Returns false when the row cannot be inserted or no output stream opens for it.
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    val output = context.contentResolver.openOutputStream(uri) ?: return false
    // The file's bytes are copied as they are, with no re-encoding.
    output.use { out -> file.inputStream().use { it.copyTo(out) } }
    return true
}

/** SHA-256 of each signing certificate, Base64, comma-separated. */
@Suppress("DEPRECATION")
fun getAppSignatureHashes(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty()
        .joinToString(",") { Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()), Base64.NO_WRAP) }

// Numbers

/** Maps a fraction 0..1 onto min..max; 0.5 onto 0.1..0.9 gives 0.5. */
fun Float.mapRange(min: Float, max: Float): Float = min + this * (max - min)

/** Slider labels: the value rounded to a whole number, so 42.6 reads "43". */
fun Float.formatValue(): String = roundToInt().toString()

/**
 * Without the JvmName, the extension above would compile to formatValue(float) and clash with this
 * function.
 */
@JvmName("formatValueOf")
fun formatValue(value: Float): String = value.formatValue()

/**
 * Another name for the same rounding, so 2.5 reads "3" and NaN throws.
 */
fun formatFloat(value: Float): String = value.formatValue()

fun Float.formatAmount(): String = formatValue()
