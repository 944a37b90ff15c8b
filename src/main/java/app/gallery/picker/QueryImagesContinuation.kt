@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.gallery.picker

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class QueryImagesContinuation(
    private val viewModel: GalleryPickerViewModel,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    @JvmField var result: Any? = null
    @JvmField var label: Int = 0
    @JvmField var stash: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The result is saved first so queryImages can read it from the continuation it is handed.
        this.result = result
        // Resumed again once loadImages has finished: its result goes on to the caller.
        if (this.label < 0) return result.getOrThrow()
        // Marks the continuation as resumed while keeping its current state.
        this.label = this.label or Int.MIN_VALUE
        // Re-enters queryImages with this continuation passed explicitly.
        @Suppress("UNCHECKED_CAST")
        val queryImages = GalleryPickerViewModel::loadImages as (GalleryPickerViewModel, Continuation<Any?>) -> Any?
        return queryImages(viewModel, this)
    }
}
