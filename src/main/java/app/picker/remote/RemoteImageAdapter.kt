/*
 * Shows a fixed list of remote images and tracks at most one selected image, whose row shows a
 * loading spinner. A tap records the image as selected and then calls onItemClick with the row
 * position and the image. Callers later send a Boolean payload for a row to show or hide its
 * spinner, and a false payload on the selected row also clears the selection. Images flagged
 * isFirebase load their thumbPath by CDN or Firebase Storage depending on a remote config flag.
 * Others load imagePath directly and may show an author credit.
 */
package app.picker.remote

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.imageutil.inflateView
import app.imageutil.loadImage
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.syrerex.application.RemoteConfigManager
import com.syrerex.application.RemoteConfigManager.RemoteConfigKey
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_remote.data.RemoteImage

class RemoteImageAdapter(
    private val remoteImages: List<RemoteImage>
) : RecyclerView.Adapter<RemoteImageAdapter.RemoteImageViewHolder>() {

    /**
     * Matched against each bound image with ==, so the selection follows RemoteImage equality, not
     * row position.
     */
    private var selectedImage: RemoteImage? = null
    var onItemClick: ((Int, RemoteImage) -> Unit)? = null
    /**
     * Taken from the default FirebaseStorage instance when the adapter is built and shared by
     * every holder.
     */
    private val firebaseReference: StorageReference = FirebaseStorage.getInstance().reference

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemoteImageViewHolder {
        return RemoteImageViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return remoteImages.size
    }

    override fun onBindViewHolder(holder: RemoteImageViewHolder, position: Int) {
        val remoteImage = remoteImages[position]
        // On a full rebind, a row shows its spinner only while its image is still the selected
        // one.
        val isSelected = remoteImage == selectedImage
        // Selecting notifies no row, so the spinner appears only through a caller's payload or a
        // later full bind. The position is captured at bind time and passed to onItemClick
        // unchanged.
        holder.bind(remoteImage, isSelected, firebaseReference) {
            setSelectedImage(remoteImage)
            onItemClick?.let { it(position, remoteImage) }
        }
    }

    override fun onBindViewHolder(
        holder: RemoteImageViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // With no payload this falls back to a full bind. Only the first payload is read, and a
        // payload that is not a Boolean does nothing. Example: a false payload on selected row 3
        // hides its spinner and sets selectedImage to null, so the next full bind of row 3 shows
        // no spinner either.
        if (payloads.isEmpty()) onBindViewHolder(holder, position)
        else when (val value = payloads.first()) {
            is Boolean -> {
                if (remoteImages[position] == selectedImage && value.not()) {
                    selectedImage = null
                }
                holder.itemView.findViewById<ProgressBar>(R.id.loading_spinner).visibility =
                    if (value) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Takes null to clear the selection. No row is notified, so the change is seen only on the
     * next bind.
     */
    fun setSelectedImage(image : RemoteImage?) {
        selectedImage = image
    }


    class RemoteImageViewHolder(itemView: ViewGroup) : RecyclerView.ViewHolder(
        itemView.inflateView(R.layout.remote_image_item)
    ) {

        fun bind(
            remoteImage: RemoteImage,
            isSelected: Boolean,
            firebaseReference: StorageReference,
            onItemClick: () -> Unit
        ) {

            // The pro badge shows only for images with isPro set.
            itemView.findViewById<AppCompatImageView>(R.id.pro_logo).visibility =
                if (remoteImage.isPro) View.VISIBLE else View.GONE

            itemView.findViewById<ProgressBar>(R.id.loading_spinner)
                .visibility = if (isSelected) View.VISIBLE else View.GONE

            // The credit is hidden at the start of every bind so a recycled row does not keep an
            // earlier image's author. Only the non-Firebase branch can show it again.
            itemView.findViewById<AppCompatTextView>(R.id.author)
                .visibility = View.GONE

            // Firebase images use the same CDN-or-Storage choice as the category list, and they
            // keep the credit hidden.
            if (remoteImage.isFirebase) {
                if (RemoteConfigManager.getBoolean(RemoteConfigKey.ANDROID_USE_CDN_FOR_IMAGES)) {
                    itemView.findViewById<AppCompatImageView>(R.id.remote_image).loadImage(
                        com.shared.network.interceptor.RequestInterceptor.redirect(String.format(
                            "https://cdn.images.example/v1/assets-cached.jpg?path=%s",
                            remoteImage.thumbPath
                        )),
                        fitCenter = true,
                        crossFade = true
                    )
                } else {
                    itemView.findViewById<AppCompatImageView>(R.id.remote_image).loadImage(
                        firebaseReference.child(
                            remoteImage.thumbPath
                        ),
                        fitCenter = true,
                        crossFade = true
                    )
                }
                itemView.findViewById<AppCompatTextView>(R.id.author).visibility = View.GONE
            } else {
                // Images from other sources load imagePath directly, fitted and cross-faded like
                // the Firebase thumbnails.
                itemView.findViewById<AppCompatImageView>(R.id.remote_image).loadImage(
                    remoteImage.imagePath,
                    fitCenter = true,
                    crossFade = true
                )
                // A null name or link counts as empty. An empty name leaves the credit hidden, and
                // an empty link leaves no listener.
                val authorName = remoteImage.authorName ?: ""
                val authorLink = remoteImage.authorLink ?: ""
                if (authorName.isNotEmpty()) {
                    itemView.findViewById<AppCompatTextView>(R.id.author).run {
                        text = authorName
                        itemView.findViewById<AppCompatTextView>(R.id.author).visibility = View.VISIBLE
                    }
                }
                if (authorLink.isNotEmpty()) {
                    itemView.findViewById<AppCompatTextView>(R.id.author)
                        .setOnClickListener(AuthorLinkClickListener(authorLink, itemView))
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.author).setOnClickListener(null)
                }
            }

            // The whole item container takes the tap, while the author credit keeps its own
            // listener when a link is present.
            itemView.findViewById<ConstraintLayout>(R.id.remote_image_item_container)
                .setOnClickListener(ItemClickListener(onItemClick))
        }
    }
}
