package com.syrerex.features.image_scan

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.palette.graphics.Palette
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import app.imageutil.getScreenHeight
import app.imageutil.getScreenWidth
import com.syrerex.application.state.State
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.getErrorEmoji
import com.syrerex.features.home.data.getErrorMessage
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.ui.EditTemplateActivity
import com.syrerex.models.LabeledMask
import com.syrerex.models.Template
import com.syrerex.shared.ui.AlertActivity
import kotlinx.android.synthetic.main.home_template_list_scan_activity.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Scan inputs and result callbacks live in the companion object, not in intent extras. One of the
 * create*Intent functions must run just before this activity starts. Only one scan is set up at a
 * time, and the latest call overwrites the previous one.
 */
class ImageScanActivity : AppCompatActivity() {

    /**
     * View model
     */
    private val viewModel: ImageScanViewModel by viewModel()

    /**
     * Scan mode
     */
    private enum class ScanMode {
        CREATE_TEMPLATE,
        CREATE_CONCEPT,
        CREATE_SEGMENTATION
    }

    /**
     * Lifecycle
     */
    override fun finish() {
        // The transition is disabled right after finishing so the screen closes without the
        // default animation. The static bitmaps and callbacks are then released.
        super.finish()
        overridePendingTransition(0, 0)
        sourceBitmap = null
        backgroundBitmap = null
        onConceptSelected = null
        onSegmentationDone = null
    }

    /**
     * super is not called. The back press is handled here by cancelling the scan and fading out
     * before finishing.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        viewModel.cancelUpload()
        // The finish callback is replaced with a no-op so a result that arrives after cancelling
        // neither notifies the caller nor opens the editor.
        home_scan_bar_animation_view.setFinishCallback {
            // do nothing.
        }

        home_scan_bar_animation_view.fadeOut(duration = 150L) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_template_list_scan_activity)

        viewModel.getState().observe(
            this,
            {
                handleState(this, it)
            }
        )

        // Let the animation view follow the activity lifecycle
        home_scan_bar_animation_view.bindLifecycle(this.lifecycle)
        // Both views start fully transparent. The scan view is revealed by the fade-in below.
        home_scan_bar_animation_view.alpha = 0f
        home_scan_background.alpha = 0f

        // Blur
        GlobalScope.launch {
            // This runs on a background dispatcher and blurs a copy of backgroundBitmap, so the
            // caller's bitmap is kept. It happens even when there is no source bitmap.
            backgroundBitmap?.let { source ->
                val bitmap = source.copy(source.config, true)
                // blur the bitmap
                val renderScript = RenderScript.create(this@ImageScanActivity)
                val input: Allocation = Allocation.createFromBitmap(renderScript, bitmap)
                val output: Allocation = Allocation.createTyped(renderScript, input.type)
                val script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
                // ScriptIntrinsicBlur accepts radii above 0 and up to 25.
                script.setRadius(15f)
                script.setInput(input)
                script.forEach(output)
                output.copyTo(bitmap)
                input.destroy()
                output.destroy()
                script.destroy()
                renderScript.destroy()

                // Show the blurred background on the main thread
                launch(Dispatchers.Main) {
                    // Views may only be touched on the main thread.
                    home_scan_background.setImageBitmap(bitmap)
                }
            }
        }

        // Exit early if there is no source bitmap.
        val mSourceBitmap = sourceBitmap ?: return

        // Extract the colors of the source bitmap in the background
        Palette.Builder(mSourceBitmap).generate { palette ->
            palette?.dominantSwatch?.let { home_scan_container.setBackgroundColor(it.rgb) }
        }

        // The bitmap is fitted into 75% of the screen width by 70% of the screen height, keeping
        // its aspect ratio and never scaling up. For a 1080x1920 screen the box is 810x1344. A
        // 2000x1000 bitmap is wider than the box ratio, so it becomes 810x405. A 400x300 bitmap
        // stays 400x300.
        ConstraintSet().apply {
            clone(home_scan_container)

            val bitmapWidth = mSourceBitmap.width.toFloat()
            val bitmapHeight = mSourceBitmap.height.toFloat()
            val bitmapRatio = mSourceBitmap.width.toFloat() / mSourceBitmap.height.toFloat()
            val containerWidth = getScreenWidth(this@ImageScanActivity) * .75f
            val containerHeight = getScreenHeight(this@ImageScanActivity) * .7f
            val containerRatio = containerWidth / containerHeight

            val width: Float
            val height: Float
            // A bitmap wider than the box is bounded by width, and a taller one is bounded by
            // height.
            if (bitmapRatio > containerRatio) {
                width = bitmapWidth.coerceAtMost(containerWidth)
                height = bitmapHeight * (width / bitmapWidth)
            } else {
                height = bitmapHeight.coerceAtMost(containerHeight)
                width = bitmapWidth * (height / bitmapHeight)
            }

            (home_scan_bar_animation_view.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                this.width = width.toInt()
                this.height = height.toInt()
            }

            // The layout params were changed in place, so a new layout pass is needed for the size
            // to take effect.
            home_scan_bar_animation_view.requestLayout()
            home_scan_bar_animation_view.setSource(mSourceBitmap, width)
        }

        home_scan_bar_animation_view
            .fadeIn(
                duration = 200L,
                interpolator = FastOutSlowInInterpolator()
            ) {
                // Start scanning after fade in animation has finished
                home_scan_bar_animation_view.startScanning()
            }

        // Start scanning!
        when (mode) {
            // Batch mode and the mask type come from the static state set by the intent factory.
            ScanMode.CREATE_TEMPLATE -> viewModel.uploadAndCreateTemplate(mSourceBitmap, batchMode, maskType)
            ScanMode.CREATE_CONCEPT -> viewModel.uploadAndCreateConcept(mSourceBitmap, maskType)
            ScanMode.CREATE_SEGMENTATION -> viewModel.uploadAndCreateSegmentation(mSourceBitmap, maskType)
        }
    }

    /**
     * The companion
     */
    companion object {

        // State
        private var sourceBitmap: Bitmap? = null
        private var backgroundBitmap: Bitmap? = null
        private var batchMode: Boolean = false
        private var mode = ScanMode.CREATE_TEMPLATE
        private var onConceptSelected: ((Concept) -> Unit)? = null
        private var onSegmentationDone: ((LabeledMask) -> Unit)? = null
        private var maskType: LabeledMask.MaskType? = null

        /**
         * Creates an intent for scanning the specified bitmap as a concept
         */
        fun createConceptIntent(
            context: Context,
            bitmap: Bitmap,
            background: Bitmap?,
            onConceptSelected: ((Concept) -> Unit)? = null,
            toExtract: LabeledMask.MaskType? = null
        ): Intent {
            // Create the intent
            val intent = Intent(context, ImageScanActivity::class.java)

            // Set the state
            batchMode = false
            // These fields must be assigned before the intent is started, because onCreate reads
            // them rather than the intent.
            sourceBitmap = bitmap
            backgroundBitmap = background
            maskType = null
            this.onConceptSelected = onConceptSelected
            mode = ScanMode.CREATE_CONCEPT

            // Return the intent
            return intent
        }

        /**
         * Creates an intent for scanning bitmaps and creating a template
         */
        fun createBatchIntent(
            context: Context,
            bitmap: Bitmap,
            background: Bitmap?,
            batchModeImages: ArrayList<out Parcelable>,
            toExtract: LabeledMask.MaskType? = null
        ): Intent {
            // Create the intent
            val intent = Intent(context, ImageScanActivity::class.java).apply {
                // If batch images where supplied, attach them to the intent
                if (batchModeImages.isNotEmpty() && batchModeImages.size > 1) {
                    // Extras are attached only when there is more than one image. The isNotEmpty
                    // check adds nothing beyond size > 1.
                    putExtra("INTENT_BATCH_MODE_IMAGES", ArrayList(batchModeImages))
                }
            }

            // Set the state
            batchMode = batchModeImages.size > 1
            sourceBitmap = bitmap
            backgroundBitmap = background
            maskType = null
            mode = ScanMode.CREATE_TEMPLATE

            // Return the intent
            return intent
        }

        /**
         * Creates an intent for scanning the specified bitmap as a segmentation mask
         */
        fun createSegmentationIntent(
            context: Context,
            bitmap: Bitmap,
            background: Bitmap?,
            onSegmentationDone: ((LabeledMask) -> Unit)?,
            toExtract: LabeledMask.MaskType?
        ): Intent {
            // Create the intent
            val intent = Intent(context, ImageScanActivity::class.java)

            // Set the state
            batchMode = false
            sourceBitmap = bitmap
            backgroundBitmap = background
            // This is the only factory that sets a mask type. The other two clear it.
            maskType = toExtract
            this.onSegmentationDone = onSegmentationDone
            mode = ScanMode.CREATE_SEGMENTATION

            // Return the intent
            return intent
        }

        /**
         * Handles state changes in the view model
         */
        private fun handleState(activity: ImageScanActivity, state: State?) {
            // Exit early if there is no state
            state ?: return

            // Scan failed
            if (state is ImageScanViewModel.ScanError) {
                // Show alert and finish
                val title = state.exception.getErrorEmoji()
                // getErrorEmoji and getErrorMessage turn the exception into the alert's title and
                // text. The activity is passed in for resources.
                val message = state.exception.getErrorMessage(activity)
                val duration = AlertActivity.AlertDuration.SHORT

                // create intent
                Intent(activity, AlertActivity::class.java).apply {
                    putExtra("INTENT_TITLE_ICON_RES", title)
                    putExtra("INTENT_MESSAGE_RES", message)
                    putExtra("INTENT_DISPLAY_SUCCESS_ANIMATION", false)
                    putExtra("INTENT_DURATION", duration.value)

                    // present
                    activity.startActivity(this)
                }

                // finish
                activity.finish()
                // This activity finishes right after starting the alert, so the alert is shown on
                // its own.
                return
            } else if (state is ImageScanViewModel.ConceptCreated) {
                // Get the concept
                val concept: Concept = state.concept

                // Exit early if the activity has been destroyed
                if (activity.isDestroyed) {
                    // A result can arrive after the activity was destroyed. In that case the
                    // animation view is not touched.
                    return
                }

                // Set finish callback
                activity.home_scan_bar_animation_view.setFinishCallback {
                    // Notify callback
                    onConceptSelected?.invoke(concept)

                    // Exit early if the activity has been destroyed
                    if (activity.isDestroyed) {
                        // The caller is notified before this check, so it receives the result even
                        // if the activity has since been destroyed.
                        return@setFinishCallback
                    }

                    // Finish
                    activity.finish()
                }

                // set the concept
                activity.home_scan_bar_animation_view.startEndAnimation(concept)
            } else if (state is ImageScanViewModel.SegmentationCreated) {
                // Get the segmentation
                val segmentation: LabeledMask = state.segmentation

                // Exit early if the activity has been destroyed
                if (activity.isDestroyed) {
                    return
                }

                // Set finish callback
                activity.home_scan_bar_animation_view.setFinishCallback {
                    // Notify callback
                    onSegmentationDone?.invoke(segmentation)

                    // Exit early if the activity has been destroyed
                    if (activity.isDestroyed) {
                        return@setFinishCallback
                    }

                    // Finish
                    activity.finish()
                }

                // Show the masks
                sourceBitmap?.let {
                    // The masks are prepared only while sourceBitmap is still set. finish() clears
                    // it.
                    activity.home_scan_bar_animation_view.prepareMasks(it, segmentation.mask)
                }
            } else if (state is ImageScanViewModel.TemplateCreated) {
                // Get the template and its preview bitmap
                val template: Template = state.template
                val preview = state.previewBitmap

                // Exit early if the activity has been destroyed
                if (activity.isDestroyed) {
                    return
                }

                // Load batch mode images from intent if present
                val batchModeImages = activity.intent?.getParcelableArrayListExtra<Parcelable>("INTENT_BATCH_MODE_IMAGES")

                // Build intent
                val intent = Intent(activity, EditTemplateActivity::class.java).apply {
                    // If batch images where provided, attach them to the intent
                    if (!batchModeImages.isNullOrEmpty()) {
                        putExtra("INTENT_BATCH_MODE_IMAGES", ArrayList(batchModeImages))
                    }
                }

                // Set the current template
                EditTemplateActivity.setCurrentTemplate(template)
                // The editor reads the template and preview from static setters, so both are set
                // before it is started, whichever path below is taken.
                EditTemplateActivity.setCurrentBitmap(preview)

                // Animate the first concept before opening the editor
                template.concepts.firstOrNull()?.let { concept ->
                    // Add custom callback for moving on to next screen
                    activity.home_scan_bar_animation_view.setFinishCallback {
                        // Open the editor
                        if (!activity.isDestroyed) {
                            // The editor opens only after the concept animation ends, and only if
                            // the activity still exists.
                            activity.startActivity(intent)
                            activity.finish()
                        }
                    }

                    // set concept on animation view
                    activity.home_scan_bar_animation_view.startEndAnimation(concept)
                } ?: run {
                    // Present EditTemplateActivity
                    activity.startActivity(intent)
                    // With no concepts there is nothing to animate, so the editor opens at once.
                    activity.finish()
                }
            }
        }
    }
}
