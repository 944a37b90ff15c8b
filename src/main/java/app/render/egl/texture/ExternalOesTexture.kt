/*
 * Wraps a GL_TEXTURE_EXTERNAL_OES texture object with clamp-to-edge wrapping and linear filtering,
 * tracking its id through GlResource.
 */
package app.render.egl.texture

import android.opengl.GLES11Ext
import android.opengl.GLES20

open class ExternalOesTexture : GlResource("ExternalOESTexture") , GlTexture {
    override fun getTarget(): Int {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES
    }

    override fun delete() {
        if(isAllocated()) {
            val arrayId = intArrayOf(getId())
            GLES20.glDeleteTextures(1, arrayId, 0)
            reset()
        }
    }

    /**
     * width and height are unused: no storage is allocated here, only the texture name and its
     * sampling state.
     */
    override fun initialize(width: Int, height: Int): Int {
        val target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        GLES20.glGetError() // swallow last opengl error
        // Any earlier texture is deleted first, so each call yields a fresh id.
        delete()

        // Generate an external texture
        val array = intArrayOf(1)
        GLES20.glGenTextures(1, array, 0)
        setId(array[0])
        // Configure texture
        GLES20.glBindTexture(target, getId())
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        val error = GLES20.glGetError()
        // On error the new texture is deleted, so isAllocated() is false when the exception
        // leaves.
        if (error != GLES20.GL_NO_ERROR) {
            delete()
            throw IllegalStateException("Texture initialization error : $error")
        }
        return getId()
    }
}
