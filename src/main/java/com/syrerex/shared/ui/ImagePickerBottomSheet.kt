/*
 * Shows a bottom sheet that holds a tabbed pager of image-picker fragments. Call setupPager or
 * setupPagerWithBackground first: until one of them creates the adapter, every adapter call in
 * showTabs is skipped through the null-safe calls, so no tabs are added. showTabs then rebuilds
 * the tab list from the given sources in order. Remote tabs report choices through
 * onImageSelected, and the gallery tab reports picked URIs through an ImagesCallback. adjustHeight
 * sizes the container separately from all of this.
 */
package com.syrerex.shared.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import picker.gallery.items.ImageSource
import app.gallery.picker.GalleryPickerFragment
import app.picker.remote.RemoteImageFragment
import app.imageutil.dpToPx
import app.imageutil.getScreenHeight
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_remote.data.RemoteImageHolder
import com.syrerex.features.picker_remote.data.RemoteImageType
import kotlinx.android.synthetic.main.view_image_picker_bottom_sheet.view.*

class ImagePickerBottomSheet(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    // The default share of the screen height that the container may take up.
    private val maxHeightRatio = 0.5f
    // An upper bound on the container height in pixels, whatever the screen size.
    private val maxHeightPx = dpToPx(480)

    // Stays null until one of the setup methods runs.
    private var pagerAdapter: PickerPagerAdapter? = null

    // Only setupPagerWithBackground sets this to true, and it decides whether gallery tabs show
    // their header.
    private var tabsEnabled = false
    // Passed on to each gallery tab as batchCheckboxHidden.
    private var multiSelect = false

    init {
        inflate(context, R.layout.view_image_picker_bottom_sheet, this)
    }

    // Unlike setupPagerWithBackground, this leaves tabsEnabled and multiSelect as they were.
    fun setupPager(fragmentManager: FragmentManager) {
        pagerAdapter = PickerPagerAdapter(fragmentManager)
        image_picker_view_pager.adapter = pagerAdapter
        pagerAdapter?.notifyDataSetChanged()
    }

    // This also removes the top margin of the background view, but only when that view uses
    // ConstraintLayout params.
    fun setupPagerWithBackground(fragmentManager: FragmentManager, multiSelect: Boolean) {
        pagerAdapter = PickerPagerAdapter(fragmentManager)
        image_picker_view_pager.adapter = pagerAdapter
        pagerAdapter?.notifyDataSetChanged()
        tabsEnabled = true
        this.multiSelect = multiSelect

        (image_picker_background.layoutParams as? ConstraintLayout.LayoutParams)?.let {
            it.topMargin = 0
        }
    }

    fun showTabs(
        tabTypes: List<ImageSource>,
        onImageSelected: ((Bitmap, RemoteImageHolder) -> Unit)?,
        onImagesPicked: ((ArrayList<Uri>) -> Unit)?,
        onBatchModeBlocked: (() -> Unit)?
    ) {
        // Old tabs are dropped and the pager is told about it before new fragments are added, so
        // no stale pages remain.
        pagerAdapter?.clearTabs()
        pagerAdapter?.notifyDataSetChanged()
        for (tabType in tabTypes) {
            when (tabType) {
                ImageSource.REMOTE_BACKGROUND -> {
                    RemoteImageFragment(RemoteImageType.BACKGROUND).also {
                        // The listener is attached only when one is given. Otherwise the fragment
                        // keeps whatever default it has.
                        if (onImageSelected != null) {
                            it.setOnImageSelectedListener(onImageSelected)
                        }
                    }.run {
                        pagerAdapter?.addTab(
                            this,
                            this@ImagePickerBottomSheet.context.getString(R.string.smart_picker_collections_tab)
                        )
                    }
                }
                ImageSource.REMOTE_OVERLAY -> {
                    RemoteImageFragment(RemoteImageType.OVERLAY).also {
                        if (onImageSelected != null) {
                            it.setOnImageSelectedListener(onImageSelected)
                        }
                    }.run {
                        pagerAdapter?.addTab(
                            this,
                            this@ImagePickerBottomSheet.context.getString(R.string.smart_picker_overlays_tab)
                        )
                    }
                }
                ImageSource.REMOTE_OBJECT -> {
                    RemoteImageFragment(RemoteImageType.OBJECT).also {
                        if (onImageSelected != null) {
                            it.setOnImageSelectedListener(onImageSelected)
                        }
                    }.run {
                        pagerAdapter?.addTab(
                            this,
                            this@ImagePickerBottomSheet.context.getString(R.string.smart_picker_collections_tab)
                        )
                    }
                }
                ImageSource.GALLERY -> {
                    // Picked URIs go to onImagesPicked when it is set. If it is null, they go to a
                    // background coroutine that gets this sheet and onImageSelected.
                    ImagesCallback(onImagesPicked, this, onImageSelected).also {
                        GalleryPickerFragment().also { galleryPickerFragment ->
                            galleryPickerFragment.showHeader = tabsEnabled
                            galleryPickerFragment.onImagesPicked = it
                            galleryPickerFragment.onBatchModeBlocked = onBatchModeBlocked
                            galleryPickerFragment.batchCheckboxHidden = multiSelect
                        }.run {
                            pagerAdapter?.addTab(
                                this,
                                this@ImagePickerBottomSheet.context.getString(R.string.smart_picker_gallery_tab)
                            )
                        }
                    }
                }
            }
        }
        // A single notify after all tabs are added makes the pager build the new set of pages at
        // once.
        pagerAdapter?.notifyDataSetChanged()

        // This runs after the adapter is filled, so the tab labels come from getPageTitle.
        image_picker_tabs.setupWithViewPager(image_picker_view_pager)
        // The tab bar is hidden only for exactly one source. An empty list leaves it visible.
        image_picker_tabs_wrapper.visibility = if (tabTypes.size == 1) View.GONE else View.VISIBLE

        // Every rebuild opens on the first tab, without a scroll animation.
        image_picker_view_pager.setCurrentItem(0, false)
        // Swiping between pages is enabled only when there is more than one tab.
        image_picker_view_pager.setSwipeEnabled(tabTypes.size > 1)
    }

    // With this behavior, only the fragment on the current page is resumed. The other pages'
    // fragments are held back at the started state.
    inner class PickerPagerAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * fragments and titles are parallel lists. addTab and clearTabs change both together, so
         * position i in one matches position i in the other.
         */
        private val fragments = arrayListOf<Fragment>()
        private val titles = arrayListOf<String>()

        fun addTab(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        fun clearTabs() {
            fragments.clear()
            titles.clear()
        }

        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * This returns the instance stored by addTab rather than creating a new one.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        // Makes the pager rebuild its pages whenever the tabs change
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }
    }

    // The container gets a fraction of the screen height, capped at maxHeightPx. For example, with
    // a 2400px screen, ratio 0.5 and a 1440px cap, the height is 1200. With a 3200px screen it
    // would be 1600, so the cap of 1440 is used instead. Nothing changes unless the container's
    // params are this FrameLayout's LayoutParams.
    fun adjustHeight(maxHeightRatio: Float = this.maxHeightRatio) {
        (image_picker_container.layoutParams as? LayoutParams)?.let {
            val targetHeight = (getScreenHeight(context) * maxHeightRatio).toInt()
            it.height = if (targetHeight > maxHeightPx) maxHeightPx else targetHeight
        }
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
