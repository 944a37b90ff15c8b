package app.picker.remote

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.syrerex.features.picker_remote.data.RemoteImage

/**
 * Hands the loaded bitmap to the fragment. position is the row the load was started from.
 */
internal class RemoteImageLoadTarget(
    private val fragment: RemoteImageFragment,
    private val position: Int,
    private val image: RemoteImage
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        fragment.deliverBitmap(resource, image)
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
