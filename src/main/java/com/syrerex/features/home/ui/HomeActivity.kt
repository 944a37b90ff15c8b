/*
 * Hosts two pages in a ViewPager2 with swiping off, so only the bottom navigation moves between
 * the template list (index 0) and My Content (index 1). The image picker sheet starts hidden;
 * requestImagePicker and toggle open and close it, and its callbacks hide it before passing the
 * picked bitmap or images to the show tasks. Results come back through onActivityResult: a custom
 * size makes a blank template, and the feature video marks its feature as seen. onCreate must run
 * first, since the other members use the lateinit views it sets.
 */
package com.syrerex.features.home.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.feature_video.ui.FeatureVideoActivity
import com.syrerex.features.help_center.ui.HelpCenterActivity
import com.syrerex.features.home.ui.mycontent.HomeMyContentFragment
import com.syrerex.features.home.ui.templatelist.TemplateListFragment
import com.syrerex.features.image_scan.ImageScanActivity
import com.syrerex.features.upsell.ui.UpSellActivity
import com.syrerex.models.User
import com.syrerex.shared.ui.ImagePickerBottomSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import picker.gallery.items.ImageSource

/**
 * The launcher: the template list and My Content in a pager driven by the bottom navigation, and
 * the image picker sheet that starts a scan.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Supplied by Koin; its badge is observed in onCreate, and onResume asks it to check My
     * Content again.
     */
    private val viewModel: HomeViewModel by viewModel()
    private lateinit var pagerAdapter: HomePagerAdapter
    private lateinit var viewPager: ViewPager2
    private lateinit var imagePicker: ImagePickerBottomSheet
    private lateinit var imagePickerBehavior: BottomSheetBehavior<ImagePickerBottomSheet>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_activity)

        pagerAdapter = HomePagerAdapter(this)
        viewPager = findViewById(R.id.home_view_pager)
        viewPager.adapter = pagerAdapter
        // Pages change only through selectTab, so the pager cannot drift away from the bottom
        // navigation's selected item.
        viewPager.isUserInputEnabled = false
        viewPager.setCurrentItem(INITIAL_TAB_INDEX, false)

        val bottomNavigation = findViewById<BottomNavigationView>(R.id.home_bottom_navigation)
        bottomNavigation.setOnNavigationItemSelectedListener(HomeNavigationListener(this))
        bottomNavigation.setOnNavigationItemReselectedListener(HomeNavigationReselectListener(this))

        imagePicker = findViewById(R.id.home_image_picker_bottom_sheet)
        // Batch mode here is only the first setup; requestImagePicker sets the pager up again with
        // the mode wanted before each showing.
        imagePicker.setupPagerWithBackground(supportFragmentManager, true)
        imagePickerBehavior = BottomSheetBehavior.from(imagePicker)
        // Hideable is set first because the behaviour ignores STATE_HIDDEN on a sheet that cannot
        // hide.
        imagePickerBehavior.isHideable = true
        imagePickerBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        viewModel.badge.observe(this, HomeBadgeObserver(this))

        // A highlight of this version not seen yet plays once; its result marks it as seen.
        User.getFeatureForCurrentVersion()?.let { feature ->
            val intent = Intent(this, FeatureVideoActivity::class.java).putExtra("INTENT_FEATURE", feature.ordinal)
            startActivityForResult(intent, FEATURE_VIDEO_REQUEST_CODE)
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.checkMyContentNotification()
    }

    override fun onBackPressed() {
        // Back first closes an open sheet, then lets My Content consume it, and only then falls
        // back to the default.
        if (imagePickerBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            toggle(false)
            return
        }
        val myContent = pagerAdapter.getFragmentAt(MY_CONTENT_TAB_INDEX) as? HomeMyContentFragment
        if (viewPager.currentItem == MY_CONTENT_TAB_INDEX && myContent?.onBackPressed() == true) return
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 102 carries a custom size; a missing width or height extra reads as 0 and is passed
        // on as is.
        if (requestCode == 102 && resultCode == RESULT_OK && data != null) {
            val width = data.getIntExtra("INTENT_CUSTOM_SIZE_WIDTH", 0)
            val height = data.getIntExtra("INTENT_CUSTOM_SIZE_HEIGHT", 0)
            templateListFragment()?.createBlankTemplate(width, height)
        }
        // The result code is not checked: whenever the video returns its feature id, that feature
        // is saved as seen.
        if (requestCode == FEATURE_VIDEO_REQUEST_CODE) {
            data?.getStringExtra("INTENT_FEATURE_ID")?.let { User.saveFeatureSeen(it) }
        }
    }

    /** Shows the page of the bottom navigation item [itemId]. */
    fun selectTab(itemId: Int) {
        // Any item other than My Content shows the template list; leaving for My Content also
        // hides the picker sheet.
        viewPager.setCurrentItem(if (itemId == R.id.tab_my_content) MY_CONTENT_TAB_INDEX else INITIAL_TAB_INDEX, false)
        if (itemId == R.id.tab_my_content) toggle(false)
    }

    /** The selected tab tapped again: the template list goes back to its top. */
    fun reselectTab(itemId: Int) {
        // Only the templates tab scrolls back; nothing happens when the fragment has no view yet.
        if (itemId != R.id.tab_my_content) templateListFragment()?.view?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.home_template_list_recycler_view)?.smoothScrollToPosition(0)
    }

    fun openUpSell() {
        startActivity(UpSellActivity.createIntent(this))
    }

    fun openHelpCenter() {
        startActivity(Intent(this, HelpCenterActivity::class.java))
    }

    /** Opens the picker; [batchMode] lets several images be picked (My Content's batch mode). */
    fun requestImagePicker(batchMode: Boolean) {
        imagePicker.setupPagerWithBackground(supportFragmentManager, batchMode)
        // Callbacks in order: one bitmap, several images, then the upsell request; the first two
        // hide the sheet before running their task.
        imagePicker.showTabs(
            listOf(ImageSource.GALLERY),
            { bitmap, _ -> toggle(false); ShowImagePickerBitmapTask(this, bitmap).run() },
            { images -> toggle(false); ShowImagePickerImagesTask(this, images).run() },
            { openUpSell() }
        )
        imagePickerBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /** Shows (the single-image picker) or hides the picker sheet. */
    fun toggle(show: Boolean) {
        // Showing this way always uses single-image mode; batch mode goes through
        // requestImagePicker(true).
        if (show) requestImagePicker(false) else imagePickerBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    fun openCloseSelection() {
        // Opens the sheet only when hidden; any other state, expanded or collapsed or dragging,
        // closes it.
        toggle(imagePickerBehavior.state == BottomSheetBehavior.STATE_HIDDEN)
    }

    /** Back to the template list. */
    fun openNavigation() {
        // Selecting the item on the bottom navigation rather than moving the pager keeps the
        // highlighted tab in step.
        findViewById<BottomNavigationView>(R.id.home_bottom_navigation).selectedItemId = R.id.tab_templates
    }

    private fun templateListFragment(): TemplateListFragment? =
        pagerAdapter.getFragmentAt(INITIAL_TAB_INDEX) as? TemplateListFragment

    companion object {
        const val INITIAL_TAB_INDEX = 0
        private const val MY_CONTENT_TAB_INDEX = 1
        /**
         * Differs from 102 so onActivityResult can tell the two results apart.
         */
        private const val FEATURE_VIDEO_REQUEST_CODE = 105

        /** Scans [bitmap]: several [uris] make a batch, one a concept for the template list. */
        @JvmStatic
        fun showScanFor(activity: HomeActivity, bitmap: Bitmap, uris: ArrayList<Uri>) {
            // Two or more uris start a batch scan; zero or one falls back to a single concept scan
            // of bitmap.
            if (uris.size > 1) {
                activity.startActivity(ImageScanActivity.createBatchIntent(activity, bitmap, null, uris))
            } else {
                showScanFor(activity, bitmap)
            }
        }

        @JvmStatic
        fun showScanFor(activity: HomeActivity, bitmap: Bitmap) {
            // The callback adds the new concept to the template list, if that page exists when it
            // fires.
            val intent = ImageScanActivity.createConceptIntent(activity, bitmap, null, { concept ->
                activity.templateListFragment()?.onTemplateCreated(concept)
            })
            activity.startActivity(intent)
        }

        /** Decodes the first picked image off the main thread, then scans it. */
        @JvmStatic
        fun startImageFlow(activity: HomeActivity, uris: ArrayList<Uri>) {
            // Decoding runs on the IO dispatcher in the activity's lifecycleScope, so it is
            // cancelled when the activity is destroyed.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                ManageImagesTask(uris, activity).run(this)
            }
        }
    }
}
