/*
 * Checks when the texture view's GL thread calls its renderer. The test calls the surface listener
 * by hand, and the renderer's callbacks record events into a blocking queue that the test reads
 * with timeouts. On a surface the thread reports created, size and one frame, then draws again
 * only on requestRender or on a size change, which reports the new size and then a frame.
 */
package app.render.egl.texture

import android.graphics.SurfaceTexture
import android.opengl.EGLConfig
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RenderTextureViewTest {

    @Test
    fun itsGlThreadDrawsOnceTheSurfaceComesThenOnlyWhenAsked() {
        // A blocking queue, because the GL thread adds and the test thread polls.
        val calls = LinkedBlockingQueue<String>()
        val view = RenderTextureView(RuntimeEnvironment.getApplication(), null).apply {
            setDefaultEglConfigChooser()
            setRenderer(object : RenderTextureView.Renderer {
                override fun onSurfaceCreated(config: EGLConfig) { calls.add("created") }
                override fun onSurfaceChanged(width: Int, height: Int) { calls.add("$width x $height") }
                override fun onDrawFrame() { calls.add("frame on " + Thread.currentThread().name) }
            })
            // With mode 0, as the checks below show, no frame follows the first one until
            // requestRender.
            setRenderMode(0)
        }
        val listener = view.surfaceTextureListener!!
        val texture = SurfaceTexture(0)
        // Each poll waits up to five seconds and yields null on a timeout, so a missing call shows
        // up in the assertion.
        fun next(count: Int) = List(count) { calls.poll(5, TimeUnit.SECONDS) }

        listener.onSurfaceTextureAvailable(texture, 64, 32)
        assertEquals(listOf("created", "64 x 32", "frame on GLThread"), next(3))
        // Two hundred quiet milliseconds show that no frame is drawn unasked.
        assertNull(calls.poll(200, TimeUnit.MILLISECONDS))
        view.requestRender()
        assertEquals(listOf("frame on GLThread"), next(1))
        listener.onSurfaceTextureSizeChanged(texture, 20, 10)
        // A size change from 64 x 32 to 20 x 10 reports the new size, then draws one frame.
        assertEquals(listOf("20 x 10", "frame on GLThread"), next(2))
        listener.onSurfaceTextureDestroyed(texture)
    }
}
