/*
 * The view's SurfaceTexture callbacks start, resize and stop a private GlThread. setRenderer and
 * setDefaultEglConfigChooser must be called before the texture becomes available, because the
 * thread reads both lateinit fields as soon as it runs. Callers and the thread share the size and
 * three flags, all guarded by one lock: resize, requestFrame and exit set them and notify, and the
 * loop takes them in one locked step before each draw. Every Renderer callback runs on that
 * thread, onSurfaceCreated once per thread and onSurfaceChanged only after a size change.
 */
package app.render.egl.texture

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLDisplay
import android.util.AttributeSet
import android.util.Size
import android.view.TextureView
import app.render.egl.EglConfigChooser

/**
 * A TextureView that draws through its Renderer on its own GL thread, in an OpenGL ES 3 context
 * made current on a window surface over the view's SurfaceTexture. The thread runs while that
 * SurfaceTexture exists. In render mode 0 a frame is drawn only on request (requestRender());
 * mode 1 draws continuously.
 */
open class RenderTextureView(context: Context, attributeSet: AttributeSet?) : TextureView(context, attributeSet) {

    interface Renderer {
        fun onSurfaceCreated(config: EGLConfig)
        fun onSurfaceChanged(width: Int, height: Int)
        fun onDrawFrame()
    }

    interface ConfigChooser {
        fun chooseConfig(display: EGLDisplay): EGLConfig
    }

    private lateinit var renderer: Renderer
    private lateinit var configChooser: ConfigChooser
    /**
     * Written from other threads and read by the GL thread while it waits on the lock, so it is
     * volatile.
     */
    @Volatile
    private var renderMode = 1
    private var glThread: GlThread? = null

    init {
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // Each time the texture becomes available, a new thread starts with its own EGL
                // context and surface.
                glThread = GlThread(surface, width, height).apply { start() }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                glThread?.resize(width, height)
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // exit waits for the thread to finish, so the EGL surface is gone before returning
                // true lets the view release the SurfaceTexture.
                glThread?.exit()
                glThread = null
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
    }

    fun setRenderer(renderer: Renderer) {
        this.renderer = renderer
    }

    fun setDefaultEglConfigChooser() {
        configChooser = EglConfigChooser()
    }

    fun setRenderMode(mode: Int) {
        renderMode = mode
        // Wakes the loop, so a switch to mode 1 starts drawing at once.
        glThread?.requestFrame()
    }

    /**
     * Asks the GL thread for one more frame: the redraw request of Stage and TemplateRenderer.
     */
    fun requestRender() {
        glThread?.requestFrame()
    }

    private inner class GlThread(
        private val surfaceTexture: SurfaceTexture,
        private var width: Int,
        private var height: Int
    ) : Thread("GLThread") {
        private val lock = Object()
        /**
         * Both flags start true, so the first pass reports the size and draws one frame even in
         * mode 0.
         */
        private var sizeChanged = true
        private var frameRequested = true
        private var exiting = false

        fun requestFrame() = synchronized(lock) {
            frameRequested = true
            lock.notifyAll()
        }

        fun resize(width: Int, height: Int) = synchronized(lock) {
            this.width = width
            this.height = height
            sizeChanged = true
            frameRequested = true
            lock.notifyAll()
        }

        fun exit() {
            synchronized(lock) {
                exiting = true
                lock.notifyAll()
            }
            // Blocks the caller until the loop has exited and destroyed its EGL objects.
            join()
        }

        override fun run() {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            EGL14.eglInitialize(display, version, 0, version, 1)
            val config = configChooser.chooseConfig(display)
            val eglContext = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
            val surface = EGL14.eglCreateWindowSurface(display, config, surfaceTexture, intArrayOf(EGL14.EGL_NONE), 0)
            EGL14.eglMakeCurrent(display, surface, surface, eglContext)
            renderer.onSurfaceCreated(config)
            while (true) {
                var newSize: Size? = null
                val exit = synchronized(lock) {
                    // In mode 1 this never waits. Otherwise it sleeps until a frame, a resize or
                    // exit is requested.
                    while (!exiting && !frameRequested && renderMode == 0) {
                        lock.wait()
                    }
                    frameRequested = false
                    // The size is copied under the lock and the renderer callbacks run outside it,
                    // so callers are not blocked while a frame draws.
                    if (sizeChanged) newSize = Size(width, height)
                    sizeChanged = false
                    exiting
                }
                // Exit is checked after waking and before drawing, so no frame is drawn once exit
                // is requested.
                if (exit) break
                newSize?.let { renderer.onSurfaceChanged(it.width, it.height) }
                renderer.onDrawFrame()
                // Presents the drawn frame to the SurfaceTexture.
                EGL14.eglSwapBuffers(display, surface)
            }
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, eglContext)
        }
    }
}
