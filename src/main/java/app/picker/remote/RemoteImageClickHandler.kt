package app.picker.remote

import app.billing.SubscriptionManager
import com.syrerex.features.picker_remote.data.RemoteImage
import com.syrerex.features.upsell.ui.UpSellActivity

/**
 * A tapped image is remembered with its position. A pro image without a subscription first opens
 * the subscription screen; the fragment loads it when that screen returns RESULT_OK (request 100).
 */
internal class RemoteImageClickHandler(private val fragment: RemoteImageFragment) : (Int, RemoteImage) -> Unit {
    override fun invoke(position: Int, image: RemoteImage) {
        fragment.setRemoteImage(image)
        fragment.setPendingPosition(position)
        if (image.isPro && !SubscriptionManager.isProActive) {
            fragment.startActivityForResult(UpSellActivity.createIntent(fragment.requireContext()), 100)
        } else {
            fragment.loadImage()
        }
    }
}
