/*
 * Picks an EGL framebuffer config for OpenGL ES 3 rendering by trying three attribute lists in
 * turn: RGBA8 with 2-sample multisampling, then RGBA8 with the coverage-sample attributes, then
 * plain RGBA8. ConfigMatcher asks EGL for every config that matches a list. It then keeps the
 * first one whose queried attributes meet the list exactly, except that depth is a minimum and
 * renderable type is a bit mask. chooseConfig throws when all three lists fail.
 */
package app.render.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import app.render.egl.texture.RenderTextureView
import util.log.Logger

/**
 * Each call queries EGL again and returns the first tier that matches.
 */
class EglConfigChooser : RenderTextureView.ConfigChooser {
    /**
     * spec is an EGL attribute list of key/value pairs ending in EGL_NONE; the same array drives
     * both the EGL query and the stricter re-check below.
     */
    class ConfigMatcher(private val spec: IntArray) {

        /**
         * Returns the first listed config whose attributes pass the checks below, or null on any
         * EGL failure or no match. The first eglChooseConfig calls only count the matches, growing
         * a probe array until it holds them all.
         */
        fun choose(display: EGLDisplay): EGLConfig? {
            val num = intArrayOf(0)
            var probe = arrayOfNulls<EGLConfig>(1)
            while (true) {
                if (!EGL14.eglChooseConfig(display, spec, 0, probe, 0, probe.size, num, 0)) {
                    return null
                }
                // num holds how many configs were written, at most probe.size, so a full probe may
                // hide more. With 3 matches, size 1 gives 1, size 2 gives 2 and size 4 gives 3, so
                // the loop stops with count 3.
                if (num[0] < probe.size) {
                    break
                }
                probe = arrayOfNulls(probe.size * 2)
            }
            val count = num[0]
            if (count <= 0) {
                return null
            }
            val matchConfigs = arrayOfNulls<EGLConfig>(count)
            if (!EGL14.eglChooseConfig(display, spec, 0, matchConfigs, 0, count, num, 0)) {
                return null
            }
            for (config in matchConfigs) {
                if (config != null) {
                    var allMatched = true
                    var attributeIndex = 0
                    // The trailing EGL_NONE has no partner, so the +1 bound skips it. num is
                    // reused as the output slot, and a failed attribute query counts as 0.
                    while (attributeIndex + 1 < spec.size) {
                        val key = spec[attributeIndex]
                        val value = spec[attributeIndex + 1]
                        val currentValue = if (EGL14.eglGetConfigAttrib(display, config, key, num, 0)) num[0] else 0
                        allMatched = when (key) {
                            // Depth is a minimum, so a 24-bit depth config passes a request of 0.
                            // Every other key except renderable type must match exactly; for
                            // example, EGL_SAMPLES 4 fails a request of 2.
                            EGL14.EGL_DEPTH_SIZE -> currentValue >= value
                            // Infix and binds tighter than ==, so this tests that every requested
                            // API bit is set.
                            EGL14.EGL_RENDERABLE_TYPE -> currentValue and value == value
                            else -> value == currentValue
                        }
                        if (!allMatched) {
                            break
                        }
                        attributeIndex += 2
                    }
                    if (allMatched) {
                        return config
                    }
                }
            }
            return null
        }
    }

    override fun chooseConfig(display: EGLDisplay): EGLConfig {
        var spec = intArrayOf(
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
        )
        // The first non-null result wins, so a device with a 2-sample config never reaches the
        // coverage list.
        val withAA = ConfigMatcher(spec).choose(display)
        if (withAA != null) {
            Logger.d("Using anti-aliasing opengl config")
            return withAA
        }
        spec = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                0x30E0, 1, // EGL_COVERAGE_BUFFERS_NV
                0x30E1, 2, // EGL_COVERAGE_SAMPLES_NV
                EGL14.EGL_NONE
        )
        val tegraBackCompat = ConfigMatcher(spec).choose(display)
        if (tegraBackCompat != null) {
            Logger.d("Using tegra opengl config")
            return tegraBackCompat
        }
        spec = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_NONE
        )
        val fallback = ConfigMatcher(spec).choose(display)
        if (fallback != null) {
            Logger.d("Using fallback opengl config")
            return fallback
        } else {
            throw IllegalArgumentException("No supported configuration found")
        }
    }
}
