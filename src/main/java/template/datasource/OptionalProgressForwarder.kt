/*
 * Adapts a nullable progress callback into a function, and a null callback does nothing.
 */
package template.datasource

internal class OptionalProgressForwarder(private val callback: ((Float) -> Unit)?) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        callback?.invoke(progress)
    }
}
