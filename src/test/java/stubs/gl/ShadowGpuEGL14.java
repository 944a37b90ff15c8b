// Stands in for the GPU's EGL config attributes: Robolectric's EGL14 shadow hands out one config
// and leaves eglGetConfigAttrib unanswered (false, 0), so no config chooser finds a match.
package stubs.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/** The one config: RGBA8888, no depth, stencil or multisampling, ES2 and ES3 renderable. */
@Implements(EGL14.class)
public class ShadowGpuEGL14 extends ShadowEGL14 {
  @Implementation
  protected static boolean eglGetConfigAttrib(
      EGLDisplay display, EGLConfig config, int attribute, int[] value, int offset) {
    switch (attribute) {
      case EGL14.EGL_RED_SIZE:
      case EGL14.EGL_GREEN_SIZE:
      case EGL14.EGL_BLUE_SIZE:
      case EGL14.EGL_ALPHA_SIZE:
        value[offset] = 8;
        break;
      case EGL14.EGL_RENDERABLE_TYPE:
        value[offset] = EGL14.EGL_OPENGL_ES2_BIT | EGLExt.EGL_OPENGL_ES3_BIT_KHR;
        break;
      default:
        value[offset] = 0;
    }
    return true;
  }
}
