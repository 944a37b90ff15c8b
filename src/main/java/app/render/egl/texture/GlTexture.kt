/*
 * Contract shared by 2D and external textures: target, id, sized allocation and deletion.
 */
package app.render.egl.texture

interface GlTexture {
    fun getTarget() : Int
    fun delete();
    fun initialize(width: Int , height: Int) : Int
    fun getId() : Int
}
