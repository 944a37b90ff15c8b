package app.render.egl.texture

import android.opengl.EGLConfig
import android.opengl.EGLDisplay

/**
 * The GL view's chooser of an EGL config (EglConfigChooser is the one used).
 */
interface GlView {
    interface ConfigChooser {
        fun chooseConfig(display: EGLDisplay): EGLConfig
    }
}
