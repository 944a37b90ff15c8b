/*
 * Lists remote image categories as rows with a thumbnail and a name, and reports a tapped category
 * through the callback passed in. The adapter holds the current list and gives each holder the
 * shared StorageReference at bind time. A remote config flag, read on each bind, decides whether a
 * thumbnail is fetched through a formatted CDN URL or from Firebase Storage under its thumbPath.
 */
package app.picker.remote

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.imageutil.inflateView
import app.imageutil.loadImage
import com.google.firebase.storage.StorageReference
import com.syrerex.application.RemoteConfigManager
import com.syrerex.application.RemoteConfigManager.RemoteConfigKey
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_remote.data.RemoteImageCategory

class RemoteCategoryAdapter(
    private val onCategorySelected: (RemoteImageCategory) -> Unit,
    private val firebaseReference: StorageReference
) : RecyclerView.Adapter<RemoteCategoryAdapter.CategoryViewHolder>() {

    private var categories: List<RemoteImageCategory> = ArrayList()

    /**
     * The reference is replaced, not diffed, and notifyDataSetChanged rebinds every visible row.
     * Changes made later to the same list object show only on later rebinds.
     */
    fun setCategories(value: List<RemoteImageCategory>) {
        categories = value
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        // Every holder gets the same selection callback. viewType is ignored because there is a
        // single row layout.
        return CategoryViewHolder(parent, onCategorySelected)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        holder.bind(category, firebaseReference)
    }

    class CategoryViewHolder(
        itemView: ViewGroup,
        private val onCategorySelected: (RemoteImageCategory) -> Unit
    ) : RecyclerView.ViewHolder(
        itemView.inflateView(R.layout.remote_image_category_item)
    ) {
        fun bind(remoteImageCategory: RemoteImageCategory, firebaseReference: StorageReference) = with(itemView) {
            // A config change takes effect for rows as they are rebound. In the CDN branch,
            // thumbPath is formatted into the query string unchanged and passed through
            // RequestInterceptor.redirect before loading.
            if (RemoteConfigManager.getBoolean(RemoteConfigKey.ANDROID_USE_CDN_FOR_IMAGES)) {
                findViewById<AppCompatImageView>(R.id.remote_category_image).loadImage(
                    com.shared.network.interceptor.RequestInterceptor.redirect(String.format(
                        "https://cdn.images.example/v1/assets-cached.jpg?path=%s",
                        remoteImageCategory.thumbPath
                    )),
                    crossFade = true
                )
            } else {
                findViewById<AppCompatImageView>(R.id.remote_category_image).loadImage(
                    firebaseReference.child(remoteImageCategory.thumbPath),
                    crossFade = true
                )
            }
            findViewById<AppCompatTextView>(R.id.remote_category_name).text =
                remoteImageCategory.localizedName
            // The listener covers the whole row and is replaced on each bind, so a recycled row
            // reports the category it was last bound to.
            setOnClickListener {
                onCategorySelected(remoteImageCategory)
            }
        }
    }
}
