/*
 * Queries GL_MAX_TEXTURE_SIZE once, on first access to the object, through a throwaway ES 3
 * context and 50x50 pbuffer. These are made current just long enough to read the value. The
 * previously current context is put back before the temporary objects are destroyed and the
 * display is terminated.
 */
package app.render.egl.texture

import android.opengl.EGL14
import android.opengl.GLES20
import app.render.egl.EglConfigChooser
import util.log.Logger

object GlCapabilities {
    val maxTextureSize: Int

    init {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display === EGL14.EGL_NO_DISPLAY) {
            throw IllegalStateException("Couldn't get display")
        }
        val version = IntArray(2)
        EGL14.eglInitialize(display, version, 0, version, 1)
        val chooser = EglConfigChooser()
        // Throws IllegalArgumentException if no tier matches; like any throw in this initializer,
        // first access then fails with ExceptionInInitializerError.
        val config = chooser.chooseConfig(display)
        val offScreenContext = EGL14.eglCreateContext(
            display,
            config,
            EGL14.EGL_NO_CONTEXT,
            intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE
            ), 0
        )
        checkEglError("Error while creating context")
        val surfaceAttribs = intArrayOf(
            EGL14.EGL_WIDTH, 50,
            EGL14.EGL_HEIGHT, 50,
            EGL14.EGL_NONE
        )
        val offScreenSurface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0)
        checkEglError("Error while creating surface")
        // Captured before switching. If nothing was current, these are the no-context and
        // no-surface values, and the restore below just unbinds.
        val currentContext = EGL14.eglGetCurrentContext()
        val readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        EGL14.eglMakeCurrent(display, offScreenSurface, offScreenSurface, offScreenContext)
        checkEglError("Error while making surface current")
        val maxTextureSize = IntArray(1)
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0)
        // Assigned once, after the query. The value is texels per side, so 4096 allows at most
        // 4096x4096.
        this.maxTextureSize = maxTextureSize[0]
        EGL14.eglMakeCurrent(display, readSurface, readSurface, currentContext)
        EGL14.eglDestroySurface(display, offScreenSurface)
        EGL14.eglDestroyContext(display, offScreenContext)
        EGL14.eglTerminate(display)
    }

    private fun checkEglError(message: String) {
        var error: Int
        var hasError = false
        while (EGL14.eglGetError().also { error = it } != EGL14.EGL_SUCCESS) {
            Logger.e("$message: EGL error: 0x" + Integer.toHexString(error))
            hasError = true
        }
        check(!hasError) { message }
    }
}
