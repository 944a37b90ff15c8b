/*
 * Holds a GL object name, with -1 meaning unallocated; getId throws IllegalStateException instead
 * of returning that sentinel.
 */
package app.render.egl.texture

abstract class GlResource (private val name: String) {
   private var id: Int = -1
   fun isAllocated() : Boolean {
     return this.id != -1
   }
   fun setId(id: Int) {
     this.id = id
   }
   open fun reset() {
      this.id = -1;
   }
   fun getId() : Int {
      if(id == -1) {
         throw IllegalStateException("$name has not be initialized")
      }
      return this.id
   }
}
