/*
 * Shows a three-column grid built from GalleryPickerViewModel's image list plus one or two source
 * cells. Each finished choice goes to a helper coroutine on the IO dispatcher: the confirm button,
 * a tap in single mode, and camera or system picker results. The view model owns the image list
 * and the multi-select flag, and this fragment copies them into items and tells the adapter what
 * changed. showHeader and batchCheckboxHidden are read in onViewCreated, so they only take effect
 * when set before the view is created.
 */
package app.gallery.picker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.SubscriptionManager
import com.syrerex.editorphotoscamera.R
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CoreAdapter
import com.syrerex.util.ui.dragselect.DragSelectTouchListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import picker.gallery.items.ExternalSourceType
import picker.gallery.items.GalleryPickerItem
import picker.gallery.items.SourcePickerItem

/**
 * The gallery tab: source cells (the camera in single mode, the system picker) and then the
 * device's images, newest first. A tap picks one image; in multi-select, taps, long presses and
 * drags number the images and confirm picks them all. Every pick reaches onImagesPicked as share
 * URIs.
 */
class GalleryPickerFragment : Fragment() {
    /** Shows the header row (the batch checkbox and the confirm button). */
    var showHeader = false
    /** Hides the batch checkbox and starts in multi-select. */
    var batchCheckboxHidden = false
    var onImagesPicked: ((ArrayList<Uri>) -> Unit)? = null
    /** Called when batch mode is asked for without a subscription. */
    var onBatchModeBlocked: (() -> Unit)? = null

    /**
     * Scoped to this fragment by viewModels(), so the image list and the mode outlive a
     * configuration change while the view and adapter are rebuilt.
     */
    internal val viewModel: GalleryPickerViewModel by viewModels()
    /** The adapter's cells: the source cells first (see GalleryPickerViewModel.adjustIndex), then the images. */
    val items = ArrayList<CellItem>()
    /**
     * Null until onViewCreated, which is why every callback reaches it through a safe call.
     */
    private var adapter: CoreAdapter? = null
    /**
     * Content URI of the cache file the camera app is told to write to. It is set in openCamera
     * and read back in onActivityResult when the camera result carries no data URI.
     */
    private var cameraUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.gallery_picker_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter holds the same items list that showCells rewrites, so changing the list and
        // notifying is enough to redraw.
        adapter = CoreAdapter(requireContext(), items)
        view.findViewById<RecyclerView>(R.id.gallery_picker_recycler_view).apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = this@GalleryPickerFragment.adapter
            // Drag gestures across the grid go to GalleryScrollListener, which receives this
            // fragment.
            addOnItemTouchListener(DragSelectTouchListener(context, GalleryScrollListener(this@GalleryPickerFragment)))
        }

        // Read only here, so changing showHeader after the view exists has no effect until the
        // view is recreated.
        view.findViewById<View>(R.id.gallery_picker_header).visibility = if (showHeader) View.VISIBLE else View.GONE
        view.findViewById<CheckBox>(R.id.gallery_picker_batch_checkbox).apply {
            visibility = if (batchCheckboxHidden) View.GONE else View.VISIBLE
            setOnCheckedChangeListener { checkbox, isChecked ->
                if (isChecked && !SubscriptionManager.isProActive) {
                    // Without a subscription the box is unchecked again, which re-enters this
                    // listener with false. multiSelect is still false at that point, so the
                    // else-if writes nothing and only onBatchModeBlocked runs.
                    checkbox.isChecked = false
                    onBatchModeBlocked?.invoke()
                } else if (isChecked != viewModel.multiSelect) {
                    // Only a real change is written to the view model, so re-checking the current
                    // state leaves it untouched.
                    viewModel.multiSelect = isChecked
                }
            }
        }
        view.findViewById<View>(R.id.gallery_picker_confirm).setOnClickListener {
            // Collection runs off the main thread and gets the coroutine scope, this fragment and
            // the button's context.
            lifecycleScope.launch(Dispatchers.IO) { SelectedUrisCollector(this, this@GalleryPickerFragment, it.context).collect() }
        }

        viewModel.onItemSelected = { index, item, multiSelect, _ ->
            if (multiSelect) {
                // In multi-select a tap only changes the cell's marker, so just that cell is
                // rebound with a payload instead of a full rebind.
                adapter?.notifyItemChanged(index, true)
            } else {
                // In single mode the tapped item is resolved at once on the IO dispatcher; the
                // last lambda argument is unused.
                lifecycleScope.launch(Dispatchers.IO) {
                    GalleryCellSelectionResolver(this, view.context, item, this@GalleryPickerFragment).resolve()
                }
            }
        }
        viewModel.onIndexChanged = { index -> adapter?.notifyItemChanged(index, true) }
        // A mode change adds or removes the camera cell, so the whole list is rebuilt from the
        // last loaded images, or from none if nothing has loaded yet.
        viewModel.onMultiSelectChanged = { showCells(viewModel.getImages().value.orEmpty()) }
        // Observed with the view's lifecycle, so the observer goes away with the view and is added
        // again when the view is recreated.
        viewModel.getImages().observe(viewLifecycleOwner) { images -> showCells(images) }
        // Set after the callbacks above are assigned, so anything the mode change triggers finds
        // them in place.
        if (batchCheckboxHidden) viewModel.multiSelect = true
        // Starts the image load on the main-thread lifecycle scope; its results arrive through the
        // observer above.
        lifecycleScope.launch { LoadImagesCoroutine(viewModel).run() }
    }

    /**
     * Rebuilt whole on a new image list or mode, since the source cells and every marker change.
     */
    private fun showCells(images: List<GalleryPickerItem>) {
        items.clear()
        // With 5 images, single mode gives 7 cells (camera at 0, system picker at 1, images from
        // 2). Multi-select gives 6 (picker at 0, images from 1).
        if (!viewModel.multiSelect) {
            items += SourcePickerItem(ExternalSourceType.CAMERA).apply { onClick = { openCamera() } }
        }
        items += SourcePickerItem(ExternalSourceType.GALLERY).apply { onClick = { openGallery() } }
        items += images
        adapter?.notifyDataSetChanged()
        // Safe calls because the view can be gone when the list changes; the confirm button shows
        // only in multi-select.
        view?.findViewById<View>(R.id.gallery_picker_confirm)?.visibility =
            if (viewModel.multiSelect) View.VISIBLE else View.GONE
    }

    private fun openCamera() {
        // Each capture gets a new time-stamped file in the cache directory.
        val photo = File(requireContext().cacheDir, "camera_${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider declared with the package name plus the
        // .provider suffix, or getUriForFile throws.
        cameraUri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.provider", photo)
        // The write grant lets the camera app write the photo into the provider URI.
        startActivityForResult(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
            REQUEST_CAMERA
        )
    }

    private fun openGallery() {
        // The system picker offers multiple selection only in multi-select mode.
        startActivityForResult(
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, viewModel.multiSelect),
            REQUEST_GALLERY
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and any request code other than the two below are ignored.
        if (resultCode != Activity.RESULT_OK || (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY)) return
        val context = requireContext()
        // Read before leaving the main thread. In the when below, clip data takes precedence over
        // a single uri.
        val clipData = data?.clipData
        // The camera writes to cameraUri; the system picker answers one uri or, for several, clip data.
        val uri = data?.data ?: cameraUri.takeIf { requestCode == REQUEST_CAMERA }
        lifecycleScope.launch(Dispatchers.IO) {
            when {
                clipData != null -> ClipDataUrisCollector(this, clipData, context, this@GalleryPickerFragment).collect()
                // With neither clip data nor a uri, nothing is delivered.
                uri != null -> ContentUriResolver(this, context, uri, this@GalleryPickerFragment).resolve()
            }
        }
    }

    companion object {
        /**
         * Both codes are matched in onActivityResult, so a new source needs its own distinct code
         * there.
         */
        const val REQUEST_CAMERA = 201
        const val REQUEST_GALLERY = 202
    }
}
