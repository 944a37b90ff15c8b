/*
 * Keeps at most one GL texture and owns it: replacing it deletes the old one, and once dirty,
 * take() keeps returning null until setTexture is called.
 */
package app.render.egl

import app.render.egl.texture.GlTexture

// Deferred release: markDirty() flags the texture, the next take() deletes it
class TextureHolder {
    private var texture: GlTexture? = null
    private var dirty: Boolean = false;
    fun take(): GlTexture? {
        if(dirty) {
            texture?.delete()
            texture = null
        }
        return texture
    }
    fun markDirty() {
        this.dirty = true
    }

    fun setTexture(texture: GlTexture?) {
        // Passing the same reference leaves dirty as it is.
        if(this.texture == texture) return;
        this.texture?.delete()
        this.texture = texture
        dirty = false
    }
}
