// Stands in for the GPU's answers to GL queries that Robolectric's GLES20 shadow leaves unanswered
// (glGetString gives null, glGetIntegerv writes nothing). Nothing is drawn: read-backs stay blank.
package stubs.gl;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** A GPU with no extensions (every string is empty) and 4096-pixel textures. */
@Implements(GLES20.class)
public class ShadowGpuGLES20 extends ShadowGLES20 {
  @Implementation
  protected static String glGetString(int name) {
    return "";
  }

  @Implementation
  protected static void glGetIntegerv(int name, int[] params, int offset) {
    params[offset] = name == GLES20.GL_MAX_TEXTURE_SIZE ? 4096 : 0;
  }
}
