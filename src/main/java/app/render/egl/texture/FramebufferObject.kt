/*
 * Creates a framebuffer with one texture bound as color attachment 0. initialize sizes the texture
 * and checks the framebuffer for completeness before both bindings return to 0.
 */
package app.render.egl.texture

import android.opengl.GLES20

class FramebufferObject internal constructor(val texture : GlTexture = Texture2D()): GlResource("FBO") {
    /**
     * Deletes only the framebuffer; the attached texture keeps its storage until it is deleted
     * separately.
     */
    fun delete() {
        if (isAllocated()) {
            val arrayId = intArrayOf(getId())
            GLES20.glDeleteFramebuffers(1, arrayId, 0)
            reset()
        }
    }

    fun initialize(width: Int, height: Int): Int {
        delete()
        require(!(width < 1 || height < 1)) { "width and height must be > 0" }

        // Generate the framebuffer
        val idArr = intArrayOf(1)
        GLES20.glGenFramebuffers(1, idArr, 0)
        setId(idArr[0])
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getId())

        // Initialise the texture associated
        texture.initialize(width, height)
        // Attaches with target GL_TEXTURE_2D, so the texture must be 2D, like the default
        // Texture2D.
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            texture.getId(),
            0
        )

        // Unbind
        val result = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        // Status was read while this framebuffer was still bound; only then are the texture and
        // framebuffer unbound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        check(result == GLES20.GL_FRAMEBUFFER_COMPLETE, {
            "There was an error generating the frame buffer, " +
                    "error = " + GLES20.glGetError() +
                    ", status  = " + result
        })
        return getId()
    }
}
