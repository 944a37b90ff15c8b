/*
 * Allocates a clamped, linearly filtered GL_TEXTURE_2D of a given size. It picks half-float RGBA
 * when the driver can render to float color buffers, and 8-bit RGBA otherwise.
 */
package app.render.egl.texture

import android.opengl.GLES20
import android.opengl.GLES30

open class Texture2D : GlResource("Texture2D") , GlTexture {
    override fun getTarget(): Int {
        return GLES20.GL_TEXTURE_2D
    }

    override fun delete() {
        if(isAllocated()) {
            val arrayId = intArrayOf(getId())
            GLES20.glDeleteTextures(1, arrayId, 0)
            reset()
        }
    }

    override fun initialize(width: Int, height: Int): Int {
        val target = GLES20.GL_TEXTURE_2D
        GLES20.glGetError() // swallow last opengl error
        delete()
        
        // Checked after delete(), so a 0x0 request still frees the previous texture before
        // throwing IllegalArgumentException.
        require(!(width < 1 || height < 1)) { "width and height must be > 0" }

        // Generate a 2D texture
        val array = intArrayOf(1)
        GLES20.glGenTextures(1, array, 0)
        setId(array[0])
        GLES20.glBindTexture(target, getId())

        // Use a half-float texture when a float color buffer extension is available
        val extensionNames = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        // Substring tests over the extension string; either extension makes RGBA16F renderable as
        // a color attachment. Storage doubles: 1024x1024 takes 8 MiB at 8 bytes per texel, against
        // 4 MiB at 4.
        if(
            extensionNames.contains("GL_EXT_color_buffer_half_float") ||
            extensionNames.contains("GL_EXT_color_buffer_float")
        ) {
            // null data only reserves storage; the contents are undefined until drawn.
            GLES20.glTexImage2D(
                target,
                0,
                GLES30.GL_RGBA16F,
                width,
                height,
                0,
                GLES20.GL_RGBA,
                GLES30.GL_HALF_FLOAT,
                null
            )
        } else {
            GLES20.glTexImage2D(
                target,
                0,
                GLES20.GL_RGBA,
                width,
                height,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                null
            )
        }

        // Configure texture
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // With no mipmaps allocated, the minification filter must not use mipmaps, or the texture
        // is incomplete.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        val error = GLES20.glGetError()
        // An error deletes the new texture before throwing, leaving the object unallocated.
        if (error != GLES20.GL_NO_ERROR) {
            delete()
            throw IllegalStateException("Texture initialization error : $error")
        }
        return getId()
    }
}
