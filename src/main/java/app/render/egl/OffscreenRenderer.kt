/*
 * Renders a template off screen into an OpenGL ES 3 pbuffer of fixed size and reads the result
 * back as an sRGB Bitmap. The constructor initializes the default EGL display and picks a config
 * through the same three ConfigMatcher tiers as EglConfigChooser. It then creates the context and
 * pbuffer, makes them current and prepares TemplateRenderer. The constructing thread is remembered
 * by name, and getBitmap and destroy throw on any other thread. destroy tears down the EGL objects
 * built here.
 */
package app.render.egl

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.util.Size
import com.syrerex.models.Template
import java.nio.ByteBuffer
import java.nio.ByteOrder
import util.log.Logger

class OffscreenRenderer (
    private val width: Int,
    private val height: Int,
    useCheckeredPattern: Boolean = false,

) {


    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val eglContext: EGLContext
    private val surface: EGLSurface
    private val renderer = TemplateRenderer(useCheckeredPattern)
    /**
     * Name of the thread that made the context current; it is compared by name, not by Thread
     * identity.
     */
    private val threadName: String
    private val colorSpace: ColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
    init {
        if (display === EGL14.EGL_NO_DISPLAY) {
            throw java.lang.IllegalStateException("Couldn't get display")
        }
        // This runs after the display check but before any EGL call, so a bad size throws
        // IllegalArgumentException without touching EGL.
        require(!(width <= 0 || height <= 0)) { "width and height must be > 0" }

        // Initialize EGL for that display
        val version = IntArray(2)
        // version receives the major and minor numbers at indexes 0 and 1; neither is read
        // afterwards.
        EGL14.eglInitialize(display, version, 0, version, 1)
        val matcher = EglConfigChooser.ConfigMatcher(intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SAMPLE_BUFFERS, 1,
                EGL14.EGL_SAMPLES, 2,
                EGL14.EGL_NONE
        ))
        // Uses the same tier order as EglConfigChooser.chooseConfig, written inline; only the last
        // tier throws when nothing matches.
        var config = matcher.choose(display)
        if (config != null) {
            Logger.d("Using anti-aliasing opengl config")
        } else {
            val backCompatMatcher = EglConfigChooser.ConfigMatcher(intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                0x30E0, 1, // EGL_COVERAGE_BUFFERS_NV
                0x30E1, 2, // EGL_COVERAGE_SAMPLES_NV
                EGL14.EGL_NONE
            ))
            config = backCompatMatcher.choose(display)
            if (config != null) {
                Logger.d("Using tegra opengl config")
            } else {
                val fallbackMatcher = EglConfigChooser.ConfigMatcher(intArrayOf(
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 0,
                    EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                    EGL14.EGL_NONE
                ))
                config = fallbackMatcher.choose(display) ?: throw IllegalArgumentException("No supported configuration found")
                Logger.d("Using fallback opengl config")
            }
        }
        // Requests an ES 3 client context that shares with no other context.
        eglContext = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
        // A failed create returns EGL_NO_CONTEXT, which the release path skips destroying.
        checkEglErrorOrRelease("Error while creating context", eglContext, EGL14.EGL_NO_SURFACE)
        val surfaceAttribs = intArrayOf(
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        )
        surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0)
        // On failure, the release path destroys the context made above and terminates the display
        // before rethrowing.
        checkEglErrorOrRelease("Error while creating surface", eglContext, surface)

        // Make the pbuffer surface current
        EGL14.eglMakeCurrent(display, surface, surface, eglContext)
        checkEglErrorOrRelease("Error while making surface current", eglContext, surface)

        threadName = Thread.currentThread().name

        // config is non-null here because the last tier throws instead of returning null.
        renderer.onSurfaceCreated(config!!)
        renderer.onSurfaceChanged(width, height)
        // Flips the y axis so the top of the template lands in the first row of the Bitmap, since
        // glReadPixels returns rows starting from the bottom.
        renderer.transformMatrix.preScale(1f, -1f)

    }

    private fun checkEglError(message: String) {
        var error: Int
        var hasError = false
        // Drains every pending EGL error and logs each in hex, then throws IllegalStateException
        // once if any was seen.
        while (EGL14.eglGetError().also { error = it } != EGL14.EGL_SUCCESS) {
            Logger.e("$message: EGL error: 0x" + Integer.toHexString(error))
            hasError = true
        }
        check(!hasError) { message }
    }

    private fun checkEglErrorOrRelease(message: String, context: EGLContext?, eglSurface: EGLSurface?) {
        try {
            checkEglError(message)
        } catch (e: IllegalStateException) {
            // Unbinds first so the surface and context are not current when they are destroyed;
            // sentinel values are skipped.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, eglSurface)
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
            throw e
        }
    }

    fun destroy() {
        if (Thread.currentThread().name != threadName) {
            throw java.lang.IllegalStateException("destroy: This thread does not own the OpenGL context.")
        }
        // The EGL objects go first, then the renderer is released and the concepts' images are
        // cleared.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglDestroyContext(display, eglContext)
        EGL14.eglTerminate(display)
        renderer.requestRelease()
        renderer.template?.concepts?.forEach { concept ->
            concept.clearSourceImage(null)
            concept.clearMaskImage(null)
        }
    }

    fun getBitmap(): Bitmap {
        if (Thread.currentThread().name != threadName) {
            throw IllegalStateException("getBitmap: This thread does not own the OpenGL context.")
        }
        renderer.onDrawFrame()
        // Four bytes per pixel for RGBA8, so a 100x50 surface needs 20,000 bytes.
        val pixelBuffer = ByteBuffer.allocateDirect(width * height * 4)
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // RGBA unsigned bytes match the in-memory byte order of ARGB_8888, so the buffer copies
        // into the Bitmap without swizzling.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer)
        // copyPixelsFromBuffer reads from the buffer's current position, so the position must be
        // back at 0.
        pixelBuffer.rewind()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888, true, colorSpace)
        bitmap.copyPixelsFromBuffer(pixelBuffer)
        return bitmap
    }

    fun getWidth(): Int {
        return width
    }

    fun getHeight(): Int {
        return height
    }

    fun setTemplate(template: Template?) {
        renderer.setTemplate(template)
        // A null template is still passed to the renderer but leaves textureSize at its previous
        // value.
        if (template == null) return
        renderer.textureSize = Size(template.size.width, template.size.height)
    }
}
