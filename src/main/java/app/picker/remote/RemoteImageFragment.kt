package app.picker.remote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.storage.StorageReference
import com.syrerex.application.RemoteConfigManager
import com.syrerex.application.state.ErrorState
import com.syrerex.application.state.IdleState
import com.syrerex.application.state.State
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_remote.data.RemoteImage
import com.syrerex.features.picker_remote.data.RemoteImageCategory
import com.syrerex.features.picker_remote.data.RemoteImageHolder
import com.syrerex.features.picker_remote.data.RemoteImageType
import com.syrerex.features.picker_remote.data.pixabay.PixabayDataSource
import com.syrerex.features.picker_remote.data.unsplash.UnsplashDataSource
import com.syrerex.models.LabeledMask
import com.syrerex.models.ObjectCategory
import app.imageutil.hide
import app.imageutil.hideKeyboard
import app.imageutil.showView
import app.imageutil.tintWhite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Locale

/**
 * Picker for remote images of one kind. remoteType is given at construction and decides which
 * categories load, which search hint shows, and which ObjectCategory a picked image gets. It is kept
 * in the arguments, so an instance that the system recreates stays of its kind.
 */
class RemoteImageFragment(
    remoteType: RemoteImageType = RemoteImageType.BACKGROUND
) : Fragment() {
    init {
        arguments = bundleOf("remoteType" to remoteType)
    }

    internal val remoteType: RemoteImageType
        get() = requireArguments().getSerializable("remoteType") as RemoteImageType
    internal val viewModel: RemoteImageViewModel by viewModel()
    private val storage: StorageReference by inject()
    /**
     * Stays -1 until setPendingPosition is called. loadImage copies it into selectedPosition when
     * the load starts.
     */
    private var pendingPosition = -1
    private var selectedPosition = 0
    private var remoteImage: RemoteImage? = null
    private var categoryAdapter: RemoteCategoryAdapter? = null
    internal var imageAdapter: RemoteImageAdapter? = null
    private var onImageSelected: ((Bitmap, RemoteImageHolder) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(false)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Keeps this instance across configuration changes, so the adapters, remoteImage, the
        // positions and the selection callback survive.
        setRetainInstance(true)
        return inflater.inflate(R.layout.remote_image_fragment, container, false)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()

        // Each start clears the query and reloads the categories, so coming back always shows the
        // category grid instead of the last search.
        requireView().findViewById<AppCompatEditText>(R.id.remote_image_search_bar_edit_text).setText("")
        dispatchRemoteAction()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatImageView>(R.id.remote_image_search_bar_clear).setOnClickListener {
            onSearchClearClicked(it)
        }

        // The localized hint is used only when this type's provider lists the device language.
        // OVERLAY has no such check, so it always gets the fixed English hint.
        requireView().findViewById<AppCompatEditText>(R.id.remote_image_search_bar_edit_text).hint = when {
            remoteType == RemoteImageType.BACKGROUND && UnsplashDataSource.supportedLanguages.contains(
                Locale.getDefault().toLanguageTag().substringBefore('-')
            ) -> getString(
                R.string.remote_image_search
            )
            remoteType == RemoteImageType.OBJECT && PixabayDataSource.supportedLanguages.contains(
                Locale.getDefault().toLanguageTag().substringBefore('-')
            ) -> getString(
                R.string.remote_image_search
            )
            else -> "Search (white, nature, wood...)"
        }

        requireView().findViewById<TextView>(R.id.remote_image_search_bar_edit_text).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Null text counts as empty, which hides the clear button.
                val isEmpty = s?.toString()?.isEmpty() ?: true
                requireView().findViewById<View>(R.id.remote_image_search_bar_clear).visibility =
                    if (isEmpty) View.GONE else View.VISIBLE
            }
        })

        requireView().findViewById<AppCompatEditText>(R.id.remote_image_search_bar_edit_text)
            .setOnEditorActionListener { view, actionId, event -> onSearchEditorAction(view, actionId, event) }

        // Overlays show a title bar instead of search. Its back button stays hidden until an
        // overlay list opens (see ImageListState).
        if (remoteType == RemoteImageType.OVERLAY) {
            requireView().findViewById<View>(R.id.remote_image_search_bar).visibility = View.GONE
            requireView().findViewById<View>(R.id.remote_image_title_layout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.remote_image_title_back).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.remote_image_title)
                .setText(R.string.smart_picker_overlays_tab)
            requireView().findViewById<FloatingActionButton>(R.id.remote_image_title_back).setOnClickListener {
                onTitleBackClicked(it)
            }
        }

        // Bound to the view lifecycle, so no state reaches views that have been destroyed.
        viewModel.getState.observe(viewLifecycleOwner) { state -> onStateChanged(state) }
    }

    /**
     * A null state is ignored. Each branch first hides every status view, then shows only its own.
     */
    private fun onStateChanged(state: State?) {
        state?.let {
            when (it) {
                is IdleState -> {
                    hideStatusViews()
                    requireView().findViewById<ProgressBar>(R.id.remote_image_loading_spinner).visibility =
                        View.VISIBLE
                }
                is ErrorState -> {
                    val error = it.error
                    hideStatusViews()
                    requireView().findViewById<ConstraintLayout>(R.id.remote_image_error_wrapper).visibility =
                        View.VISIBLE
                    requireView().findViewById<Button>(R.id.remote_image_retry_button).setOnClickListener {
                        onRetryClicked(it)
                    }
                    Timber.e(error)
                }
                is RemoteImageViewModel.ImageCategoriesState -> {
                    val categories = it.categories
                    hideStatusViews()
                    requireView().findViewById<ConstraintLayout>(R.id.remote_image_search_wrapper).visibility =
                        View.VISIBLE
                    // Built once and reused, also by a recreated view. Later category states only
                    // replace its data.
                    if (categoryAdapter == null) {
                        categoryAdapter = RemoteCategoryAdapter(
                            CategorySelectedHandler(this@RemoteImageFragment),
                            storage
                        )
                    }
                    requireView().findViewById<RecyclerView>(R.id.remote_image_category_list).apply {
                        if (adapter == null) {
                            layoutManager =
                                androidx.recyclerview.widget.GridLayoutManager(requireContext(), 2)
                            adapter = categoryAdapter
                        }
                    }
                    categoryAdapter?.setCategories(categories.toList())
                    requireView().findViewById<RecyclerView>(R.id.remote_image_category_list).visibility =
                        View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.remote_image_list).visibility =
                        View.GONE
                }
                is RemoteImageViewModel.ImageListState -> {
                    val images = it.images
                    val name = it.name
                    val listType = it.remoteType
                    hideStatusViews()
                    when (listType) {
                        RemoteImageType.BACKGROUND -> {
                            requireView().findViewById<View>(R.id.remote_image_provider_logo).showView()
                            requireView().findViewById<AppCompatImageView>(R.id.remote_image_provider_logo)
                                .setImageResource(R.drawable.ic_unsplash_logo_full_stacked)
                        }
                        RemoteImageType.OVERLAY -> {
                            requireView().findViewById<View>(R.id.remote_image_provider_logo).hide()
                            requireView().findViewById<View>(R.id.remote_image_search_bar_clear).visibility =
                                View.VISIBLE
                            requireView().findViewById<View>(R.id.remote_image_title_layout).visibility =
                                View.VISIBLE
                            requireView().findViewById<View>(R.id.remote_image_title_back).visibility =
                                View.VISIBLE
                            requireView().findViewById<AppCompatTextView>(R.id.remote_image_title).text =
                                name
                        }
                        RemoteImageType.OBJECT -> {
                            requireView().findViewById<View>(R.id.remote_image_provider_logo).showView()
                            requireView().findViewById<AppCompatImageView>(R.id.remote_image_provider_logo)
                                .setImageResource(R.drawable.ic_pixabay_logo_square)
                        }
                        else -> {
                            requireView().findViewById<View>(R.id.remote_image_provider_logo).hide()
                        }
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.remote_image_search_wrapper).visibility =
                        View.VISIBLE

                    // A new adapter is built for every list state, so the previous list's
                    // selection marking is dropped with it.
                    requireView().findViewById<RecyclerView>(R.id.remote_image_list).apply {
                        layoutManager =
                            androidx.recyclerview.widget.GridLayoutManager(requireContext(), 4)
                        imageAdapter = RemoteImageAdapter(images).apply {
                            onItemClick = RemoteImageClickHandler(this@RemoteImageFragment)
                        }
                        adapter = imageAdapter
                    }

                    // Also fires afterTextChanged, which shows the clear button whenever name is
                    // non-empty.
                    requireView().findViewById<AppCompatEditText>(R.id.remote_image_search_bar_edit_text).setText(
                        name
                    )
                    requireView().findViewById<RecyclerView>(R.id.remote_image_category_list).visibility =
                        View.GONE
                    requireView().findViewById<RecyclerView>(R.id.remote_image_list).visibility =
                        View.VISIBLE
                }
            }
        }
    }

    private fun onSearchClearClicked(view: View) {
        hideKeyboard(requireView().findViewById<AppCompatEditText>(R.id.remote_image_search_bar_edit_text))
        requireView().findViewById<AppCompatEditText>(R.id.remote_image_search_bar_edit_text).setText("")
        dispatchRemoteAction()
    }

    private fun onTitleBackClicked(view: View) {
        requireView().findViewById<AppCompatEditText>(R.id.remote_image_search_bar_edit_text).setText("")
        requireView().findViewById<View>(R.id.remote_image_title_back).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.remote_image_title)
            .setText(R.string.smart_picker_overlays_tab)
        dispatchRemoteAction()
    }

    /**
     * Acts only on the search action. It always returns false, so the editor's default handling
     * still runs. Null text returns without searching.
     */
    fun onSearchEditorAction(view: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard(requireView().findViewById<AppCompatEditText>(R.id.remote_image_search_bar_edit_text))
            val searchText =
                requireView().findViewById<AppCompatEditText>(R.id.remote_image_search_bar_edit_text).text?.toString()
                    ?: return false
            viewModel.searchImages(searchText, remoteType)
        }
        return false
    }

    private fun onRetryClicked(view: View) {
        // Retry reloads this tab's own categories.
        dispatchRemoteAction()
    }

    /**
     * Receives the loaded bitmap. It is dropped once detached. Otherwise the current row is
     * redrawn with payload false and the adapter's selection is cleared before the mask is handed
     * to the listener.
     */
    fun deliverBitmap(bitmap: Bitmap, remoteImage: RemoteImage) {
        if (isDetached) return
        imageAdapter?.notifyItemChanged(selectedPosition, false)
        imageAdapter?.setSelectedImage(null)
        // Exhaustive with no else, so adding a RemoteImageType value stops compilation here until
        // it is mapped.
        val category = when (remoteType) {
            RemoteImageType.BACKGROUND -> ObjectCategory.BACKGROUND
            RemoteImageType.OVERLAY -> ObjectCategory.OVERLAY
            RemoteImageType.OBJECT -> ObjectCategory.OBJECT
        }
        val mask = LabeledMask(
            bitmap.tintWhite(),
            category,
            remoteImage.blendMode ?: "CISourceOverCompositing"
        )
        onImageSelected?.invoke(bitmap, RemoteImageHolder(mask))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100 with RESULT_OK loads, using whatever setRemoteImage and
        // setPendingPosition stored before.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            loadImage()
        }
    }

    fun setRemoteImage(remoteImage: RemoteImage?) {
        this.remoteImage = remoteImage
    }

    fun setPendingPosition(pendingPosition: Int) {
        this.pendingPosition = pendingPosition
    }

    fun setOnImageSelectedListener(callback: (Bitmap, RemoteImageHolder) -> Unit) {
        onImageSelected = callback
    }

    /**
     * Needs setRemoteImage (and normally setPendingPosition) first. A null image is logged and
     * nothing loads.
     */
    internal fun loadImage() {
        if (remoteImage == null) {
            Timber.e("Remote image is null")
            return
        }
        remoteImage?.let {
            // Unmark the previous selection and mark the pending one
            if (selectedPosition >= 0)
                imageAdapter?.notifyItemChanged(selectedPosition, false)
            selectedPosition = pendingPosition
            // No payload here, so the new row is fully rebound, unlike the unmarking above, which
            // passes false.
            imageAdapter?.notifyItemChanged(selectedPosition)
            // The target keeps the position as of this call, so later setPendingPosition calls do
            // not move it.
            val target = RemoteImageLoadTarget(this@RemoteImageFragment, pendingPosition, it)
            if (!it.isFirebase)
                // The download notice runs in the background and is not awaited. The image load
                // below does not depend on it.
                GlobalScope.launch(Dispatchers.IO) {
                    it.notifyUnsplashDownload()
                }
            // Non-Firebase images load from imagePath as given. Firebase images load from the CDN
            // when the remote-config flag is on, with imagePath as the path query value, and
            // otherwise from the storage child at imagePath.
            val cache = if (!it.isFirebase) {
                Glide.with(this).asBitmap().load(it.imagePath)
            } else {
                if (RemoteConfigManager.getBoolean(RemoteConfigManager.RemoteConfigKey.ANDROID_USE_CDN_FOR_IMAGES)) {
                    val url = com.shared.network.interceptor.RequestInterceptor.redirect(String.format("https://cdn.imagestudio.example/v1/assets-cached.jpg?path=%s", it.imagePath))
                    Glide.with(this).asBitmap().load(url)
                } else {
                    Glide.with(this).asBitmap().load(storage.child(it.imagePath))
                }
            }
            cache.into(target)
        }
    }

    private fun dispatchRemoteAction() {
        when (remoteType) {
            // Exhaustive over RemoteImageType. Each type reloads only its own category set.
            RemoteImageType.BACKGROUND -> viewModel.loadBackgroundCategories()
            RemoteImageType.OVERLAY -> viewModel.loadOverlayCategories()
            RemoteImageType.OBJECT -> viewModel.loadObjectCategories()
        }
    }

    /**
     * Also hides the provider logo. List states show it again for BACKGROUND and OBJECT.
     */
    private fun hideStatusViews() {
        requireView().findViewById<View>(R.id.remote_image_loading_spinner).hide()
        requireView().findViewById<View>(R.id.remote_image_error_wrapper).hide()
        requireView().findViewById<View>(R.id.remote_image_search_wrapper).hide()
        requireView().findViewById<View>(R.id.remote_image_provider_logo).hide()
    }
}
