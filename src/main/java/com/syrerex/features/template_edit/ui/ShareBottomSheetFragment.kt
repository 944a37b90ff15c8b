/*
 * Shows a bottom sheet that saves, shares or links either one exported template file or a batch of
 * image URIs, depending on shareMode. onViewCreated styles the sheet for pro or non-pro users,
 * sizes the preview and, in SINGLE mode, asks the view model to build the export file. Button
 * clicks call view-model methods, and every result comes back as a State through LiveData to
 * onStateChanged, which resets the buttons and reacts per state. Callers must set shareMode,
 * template, previewBitmap and imageUris before the view is created, because onViewCreated reads
 * them once. A successful export cleans view-model data, reports the item count through
 * countListener and dismisses the sheet.
 */
package com.syrerex.features.template_edit.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syrerex.application.state.State
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.login.ui.LoginActivity
import com.syrerex.features.template_edit.data.broadcast.ShareBroadcastReceiver
import com.syrerex.models.Template
import com.syrerex.models.User
import com.syrerex.shared.ui.AlertActivity
import com.syrerex.shared.ui.PhotoRoomButton

import app.billing.SubscriptionManager
import app.imageutil.dpToPx
import app.imageutil.getScreenHeight
import app.imageutil.getScreenWidth
import app.imageutil.isContextValid
import app.imageutil.loadImage
import util.log.logError

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.ext.android.viewModel

class ShareBottomSheetFragment : BottomSheetDialogFragment() {

    companion object {
        const val DEFAULT_CODE = 0
    }

    /**
     * SINGLE works on the one exportFile built from template, while BATCH_MODE works on imageUris.
     */
    enum class ShareMode { SINGLE, BATCH_MODE }

    /**
     * Read once in onViewCreated for visibility and margins, but read again by every click
     * handler, so a later change only affects those handlers.
     */
    var shareMode: ShareMode = ShareMode.SINGLE
    var template: Template? = null
    var previewBitmap: Bitmap? = null
    /**
     * Used only in BATCH_MODE, where its size becomes both User.lastShareMediaCount and the count
     * passed to countListener.
     */
    var imageUris: ArrayList<Uri> = arrayListOf()

    private val viewModel by viewModel<ShareBottomSheetViewModel>()

    /**
     * Stays null until an ExportFileCreated state arrives; in SINGLE mode both action buttons are
     * put into loading until then.
     */
    private var exportFile: File? = null
    /**
     * Set only by an OK result for request code 100, so that the next ExportFileCreated also shows
     * the regenerated file in the preview image.
     */
    private var previewPending: Boolean = false

    /**
     * Receives the number of exported items after a successful export: 1 in SINGLE mode,
     * imageUris.size in BATCH_MODE.
     */
    var countListener: ((Int) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run in onCreate, before the dialog is built, for the theme to apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ShareBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.edit_template_share_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mContext = context
        if (mContext != null) {
            // The sheet opens fully expanded and stays hideable so it can still be swiped away.
            val dialog = requireDialog() as BottomSheetDialog
            dialog.dismissWithAnimation = true
            val behavior = dialog.behavior
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isHideable = true

            view.findViewById<AppCompatImageView>(R.id.share_bottom_sheet_close).setOnClickListener(BottomSheetDismissClickListener(this))
            view.findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_save_to_gallery).setOnClickListener { onSaveToGalleryClick(it) }
            view.findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_more).setOnClickListener { onShareMoreClick(it) }
            // The link option is offered only for a single template, since link creation needs the
            // template.
            view.findViewById<View>(R.id.share_bottom_sheet_photoroom_link_group).visibility = if (shareMode == ShareMode.SINGLE) View.VISIBLE else View.GONE
            view.findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_photoroom_link).setOnClickListener { onPhotoRoomLinkClick(it) }

            // The save button gets a 64dp start margin in SINGLE mode and 40dp in batch mode; the
            // type check leaves any other layout params untouched.
            if (view.findViewById<FrameLayout>(R.id.share_bottom_sheet_save_to_gallery).layoutParams is ConstraintLayout.LayoutParams) {
                (view.findViewById<FrameLayout>(R.id.share_bottom_sheet_save_to_gallery).layoutParams as ConstraintLayout.LayoutParams).marginStart = (if (shareMode == ShareMode.SINGLE) 64 else 40).dpToPx()
            }

            // Colors
            val primaryColor = ContextCompat.getColor(mContext, R.color.colorPrimary)
            val backgroundColor = ContextCompat.getColor(mContext, R.color.background)
            val foregroundColor = ContextCompat.getColor(mContext, R.color.background)

            // Pro users see no logo-removal option and a save button filled with the primary
            // color; other users get the inverted colors plus an upgrade click handler.
            if (SubscriptionManager.instance.isProActive) {
                // Hide logo removal
                view.findViewById<View>(R.id.share_bottom_sheet_remove_pro_logo).visibility = View.INVISIBLE

                // Share button color
                val shareButton = view.findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_save_to_gallery)
                shareButton.setTitleColor(foregroundColor)
                shareButton.setLeftIconTint(foregroundColor)
                shareButton.setLoaderTint(foregroundColor)
                shareButton.setFillColor(primaryColor)
            } else {
                // Logo removal
                view.findViewById<View>(R.id.share_bottom_sheet_remove_pro_logo).visibility = View.VISIBLE
                view.findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_remove_pro_logo).setOnClickListener(UpgradeClickListener(this, mContext))

                // Share button color
                val shareButton = view.findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_save_to_gallery)
                shareButton.setTitleColor(primaryColor)
                shareButton.setLeftIconTint(primaryColor)
                shareButton.setLoaderTint(primaryColor)
                shareButton.setFillColor(backgroundColor)
            }

            // Handle preview
            previewBitmap?.also { previewBitmap ->
                context?.also { mContext ->
                    view.findViewById<AppCompatImageView>(R.id.share_bottom_sheet_preview_image).layoutParams?.also { layoutParams ->
                        if (previewBitmap.width >= previewBitmap.height) {
                            // Landscape previews aim for 80% of screen width unless that makes
                            // them taller than 40% of screen height. On a 1080x2000 screen, a
                            // 1600x1200 bitmap gives width 864 and scaled height 648, which fits,
                            // so width is fixed. A 1000x990 bitmap gives height 855, which exceeds
                            // 800, so height is capped at 800 and width wraps.
                            val width = mContext.getScreenWidth() * .8f
                            if (width / previewBitmap.width * previewBitmap.height > mContext.getScreenHeight() * .4f) {
                                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                                layoutParams.height = (mContext.getScreenHeight() * .4f).toInt()
                            } else {
                                layoutParams.width = (mContext.getScreenWidth() * .8f).toInt()
                                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                            }
                        } else {
                            // Portrait and square-taller bitmaps always get 40% of screen height
                            // with wrapped width.
                            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                            layoutParams.height = (mContext.getScreenHeight() * .4f).toInt()
                        }
                    }
                }

                // Glide is only started on a valid context; the preview cross-fades in.
                if (mContext.isContextValid()) {
                    val requestOptions = DrawableTransitionOptions.withCrossFade(DrawableCrossFadeFactory.Builder().build())
                    Glide.with(mContext).load(previewBitmap).transition(requestOptions).into(view.findViewById<ImageView>(R.id.share_bottom_sheet_preview_image))
                }
            }

            // Setup ui
            when (shareMode) {
                // Both buttons show loading while the export file is built; the result arrives in
                // onStateChanged as ExportFileCreated or ExportFailed.
                ShareMode.SINGLE -> {
                    context?.also {
                        view.findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_save_to_gallery).setLoading(true)
                        view.findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_more).setLoading(true)
                        viewModel.createExportFile(it, template)
                    }
                }
                ShareMode.BATCH_MODE -> {
                    // Batch mode has no single bitmap to size, so it shows a separate batch
                    // preview view instead.
                    view.findViewById<View>(R.id.share_bottom_sheet_preview_image_batch_mode).visibility = View.VISIBLE
                }
            }
        }

        // Observe state changes
        viewModel.state.observe(this, { state -> onStateChanged(state) })
    }

    /**
     * Disables the save button while sharing so the two exports cannot run at once; onStateChanged
     * re-enables both buttons on the next state.
     */
    private fun onShareMoreClick(view: View?) {
        (activity ?: return).also { mActivity ->
            requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_save_to_gallery).isEnabled = false
            requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_more).setLoading(true)
            val broadcastIntent = Intent(mActivity, ShareBroadcastReceiver::class.java).let {
                // Request code 301 with FLAG_UPDATE_CURRENT means each share reuses the same
                // pending broadcast to ShareBroadcastReceiver, updated with the newest intent.
                PendingIntent.getBroadcast(
                    mActivity,
                    301,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            // The media count is stored before the share starts, so it is already set whenever the
            // receiver runs.
            User.lastShareMediaCount = when (shareMode) {
                ShareMode.SINGLE -> 1
                ShareMode.BATCH_MODE -> imageUris.size
            }
            when (shareMode) {
                ShareMode.SINGLE -> {
                    viewModel.createShareIntentForSingleFile(mActivity, exportFile, broadcastIntent)
                }
                ShareMode.BATCH_MODE -> {
                    viewModel.shareMultipleFiles(mActivity, imageUris, broadcastIntent)
                }
            }
        }
    }

    /**
     * Mirrors onShareMoreClick: disables the share button and shows loading on save until the view
     * model reports a gallery result.
     */
    fun onSaveToGalleryClick(view: View?) {
        (activity ?: return).also { it ->
            requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_more).isEnabled = false
            requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_save_to_gallery).setLoading(true)
            when (shareMode) {
                ShareMode.SINGLE -> {
                    viewModel.saveFileToGallery(it, exportFile)
                }
                ShareMode.BATCH_MODE -> {
                    viewModel.saveFilesToGallery(it, imageUris)
                }
            }
        }
    }

    /**
     * Null states are ignored. Every other state first re-enables both main buttons and stops
     * their loaders, deferred until the fragment is started, then is handled by type.
     */
    fun onStateChanged(state: State?) {
        if (state == null) return
        lifecycleScope.launchWhenStarted {
            view?.findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_save_to_gallery)?.apply {
                isEnabled = true
                setLoading(false)
            }
            view?.findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_more)?.apply {
                isEnabled = true
                setLoading(false)
            }
        }
        when (state) {
            is ShareBottomSheetViewModel.ExportFileCreated -> {
                exportFile = state.file
                // The preview is shown again only after a regeneration started from
                // onActivityResult.
                if (previewPending) {
                    view?.findViewById<AppCompatImageView>(R.id.share_bottom_sheet_preview_image)?.apply {
                        visibility = View.VISIBLE
                        loadImage(state.file)
                    }
                }
            }
            is ShareBottomSheetViewModel.ShareIntentCreated -> {
                // Skipped when the fragment is detached, since startActivity needs a host.
                if (activity != null) {
                    startActivity(state.intent)
                }
            }
            is ShareBottomSheetViewModel.ExportToGallerySucceeded -> {
                // Handle some files not saved
                if (state.filesNotSaved > 0) {
                    activity?.also {
                        AlertActivity.show(
                            it, "⚠️",
                            getString(R.string.share_export_some_files_not_saved, state.filesNotSaved.toString())
                        )
                    }
                }
                onSuccessfulExport()
            }
            is ShareBottomSheetViewModel.ExportToGalleryFailed -> {
                "Could not move image to user gallery".logError()
                // A total failure leaves the sheet open so the user can retry.
                activity?.also {
                    AlertActivity.show(
                        it,
                        "⚠️",
                        getString(R.string.share_export_all_files_not_saved)
                    )
                }
            }
            is ShareBottomSheetViewModel.ExportFailed -> {
                "Could not create share intent".logError()
                activity?.also { AlertActivity.show(it, "⚠️", getString(R.string.generic_error_message)) }
            }
            is ShareBottomSheetViewModel.ShareLinkCreated -> {
                // Stops the link button loader, confirms with a toast, then offers the link as
                // plain text through the system chooser.
                requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_photoroom_link).setLoading(false)
                state.link.also { link ->
                    activity?.also {
                        Toast.makeText(it, R.string.share_link_creation_succeed, Toast.LENGTH_SHORT).show()
                    }
                    Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, link)
                        type = "text/plain"
                    }.also { intent ->
                        startActivity(Intent.createChooser(intent, null))
                    }
                }
            }
            is ShareBottomSheetViewModel.Idle -> {
                // Idle is handled as a failed link creation: the link loader stops, an error is
                // logged and an alert is shown.
                requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_photoroom_link).setLoading(false)
                "Could not create share link".logError()
                activity?.also {
                    AlertActivity.show(
                        it,
                        "⚠️",
                        getString(R.string.share_link_creation_failed)
                    )
                }
            }
        }
    }

    /**
     * Without a context nothing happens, so no cleanup, count or dismissal.
     */
    private fun onSuccessfulExport() {
        val mContext = context ?: return
        viewModel.cleanData(mContext)
        // Waits until started before reporting the count and dismissing, so dismiss does not run
        // while the fragment is stopped.
        lifecycleScope.launchWhenStarted {
            // 1 in SINGLE mode; with 3 batch URIs the listener receives 3.
            val count = when (shareMode) {
                ShareMode.SINGLE -> 1
                ShareMode.BATCH_MODE -> imageUris.size
            }
            launch(Dispatchers.Main) { countListener?.invoke(count) }
            dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request codes 100 and 300 are handled; 101 from the login screen has no branch, so
        // returning from login does not itself start link creation.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100 -> {
                    val mContext = context
                    if (mContext != null) {
                        // Hides the old preview and logo option and shows loaders while the export
                        // file is rebuilt. The template's concepts matching
                        // IsConceptInstanceLambda are removed first, so the rebuilt file no longer
                        // contains them.
                        previewPending = true
                        requireView().findViewById<View>(R.id.share_bottom_sheet_preview_image).visibility = View.INVISIBLE
                        requireView().findViewById<View>(R.id.share_bottom_sheet_remove_pro_logo).visibility = View.INVISIBLE
                        requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_save_to_gallery).setLoading(true)
                        requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_more).setLoading(true)
                        template?.concepts?.removeAll(IsConceptInstanceLambda)
                        viewModel.createExportFile(mContext, template)
                    }
                }
                300 -> {
                    // An OK result for 300 counts as a finished export: it cleans up, reports the
                    // count and dismisses.
                    onSuccessfulExport()
                }
            }
        } else {
            when (requestCode) {
                300 -> {
                    // A cancelled 300 result only cleans view-model data; the sheet stays open.
                    viewModel.cleanData(context ?: return)
                }
            }
        }
    }

    private fun onPhotoRoomLinkClick(view: View?) {
        // Logged-in users with a template get a link built from the template and preview bitmap,
        // while a null template makes the tap do nothing. Other users are sent to LoginActivity
        // with request code 101.
        if (User.isLogged) {
            val localTemplate = template ?: return
            requireView().findViewById<PhotoRoomButton>(R.id.share_bottom_sheet_photoroom_link).setLoading(true)
            viewModel.createShareLink(localTemplate, previewBitmap, context)
        } else {
            startActivityForResult(Intent(context, LoginActivity::class.java), 101)
        }
    }

}
