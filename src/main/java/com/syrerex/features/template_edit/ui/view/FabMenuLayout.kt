/*
 * A floating action menu whose main button switches between CLOSE and OPEN. Opening rotates the
 * button to 135 degrees, pops in three sub-buttons with staggered delays, fades in their titles
 * and shows their rows. collapse reverses all of this. Tapping a row reports its ItemType through
 * onItemSelected and then collapses. subFabs, titleViews and itemViews are parallel lists in
 * overlay, text, image order, so a change to one must keep the same order in the other two.
 * onStateChanged fires on every real state change.
 */
package com.syrerex.features.template_edit.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.imageutil.animateScale
import app.imageutil.fadeIn
import app.imageutil.fadeOut
import app.imageutil.popIn
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syrerex.editorphotoscamera.R

class FabMenuLayout (context: Context, attributeSet: AttributeSet): ConstraintLayout(context,attributeSet) {
    companion object {
        /**
         * Index 0 opens with no delay; index n waits n*50 ms, so 50 ms for the text button and 100
         * ms for the image button.
         */
        const val DEFAULT_INDEX = 0
    }
    enum class MenuState {
        OPEN,
        CLOSE
    }
    enum class ItemType {
        IMAGE,
        TEXT,
        OVERLAY
    }
    var onStateChanged: ((menuState: MenuState)-> Unit)? = null
    var onItemSelected: ((menuItem: ItemType) -> Unit)? = null
    /**
     * Filled at the end of init; the click listeners registered above only read it on later taps.
     */
    private var subFabs: MutableList<View> = mutableListOf()
    private var titleViews: MutableList<View> = mutableListOf()
    private var itemViews: MutableList<View> = mutableListOf()
    private var menuState: MenuState=MenuState.CLOSE
    init {

        inflate(context,R.layout.layout_fab_menu,this)
        findViewById<FloatingActionButton>(R.id.fab_menu_fab).setOnClickListener {
            if (menuState ==MenuState.CLOSE){
                if (menuState ==MenuState.OPEN)return@setOnClickListener
                    menuState = MenuState.OPEN
                    onStateChanged?.invoke(menuState)
                    findViewById<FloatingActionButton>(R.id.fab_menu_fab).animate().rotation(135f).setDuration(150).setInterpolator(FastOutSlowInInterpolator())
                        .start()
                    subFabs.forEachIndexed { index, view ->
                        val delay = when (index){
                            DEFAULT_INDEX -> 0L
                            else -> (index*50).toLong()
                        }
                        view.popIn(0f, delay)
                        titleViews.getOrNull(index)?.fadeIn(0f, delay)
                        // getOrNull skips any index missing from the title or row list instead of
                        // throwing.
                        itemViews.getOrNull(index)?.visibility = View.VISIBLE
                    }
            }else{
                collapse()
            }
        }
        // The callback runs before collapse, so it sees the menu still OPEN, and onItemSelected
        // fires before onStateChanged(CLOSE).
        findViewById<View>(R.id.fab_menu_add_image_view).setOnClickListener {
            onItemSelected?.invoke(ItemType.IMAGE)
            collapse()
        }
        findViewById<View>(R.id.fab_menu_add_text_view).setOnClickListener {
            onItemSelected?.invoke(ItemType.TEXT)
            collapse()
        }
        findViewById<View>(R.id.fab_menu_add_overlay_view).setOnClickListener {
            onItemSelected?.invoke(ItemType.OVERLAY)
            collapse()
        }


        val fabMenuOverlay = findViewById<FloatingActionButton>(R.id.fab_menu_add_overlay)
        val fabMenuText = findViewById<FloatingActionButton>(R.id.fab_menu_add_text)
        val fabMenuImage = findViewById<FloatingActionButton>(R.id.fab_menu_add_image)
        subFabs= mutableListOf(
            fabMenuOverlay,
            fabMenuText,
            fabMenuImage,
        )

        val overlayTitle = findViewById<AppCompatTextView>(R.id.fab_menu_add_overlay_title)
        val textTitle = findViewById<AppCompatTextView>(R.id.fab_menu_add_text_title)
        val imageTitle = findViewById<AppCompatTextView>(R.id.fab_menu_add_image_title)
        titleViews= mutableListOf(
            overlayTitle,
            textTitle,
            imageTitle
        )
        val overlayItem = findViewById<View>(R.id.fab_menu_add_overlay_view)
        val textItem = findViewById<View>(R.id.fab_menu_add_text_view)
        val imageItem = findViewById<View>(R.id.fab_menu_add_image_view)
        itemViews= mutableListOf(
            overlayItem,
            textItem,
            imageItem
        )
    }
    /**
     * Shows the layout and pops in the main button after delay ms; it does not open the menu.
     */
    fun showFab(delay: Long){
        visibility= View.VISIBLE
        findViewById<FloatingActionButton>(R.id.fab_menu_fab).popIn(delay=delay, duration = 150)
    }
    fun collapse(){
        // The guard makes repeat calls do nothing, with no callback or animation once the menu is
        // closed.
        if (menuState ==MenuState.CLOSE)return
        menuState = MenuState.CLOSE
        onStateChanged?.invoke(menuState)
        findViewById<FloatingActionButton>(R.id.fab_menu_fab).animate().rotation(0f).setDuration(150).setInterpolator(FastOutSlowInInterpolator())
            .start()

        subFabs.forEachIndexed { index, view ->

            view.animateScale()
            titleViews.getOrNull(index)?.fadeOut()
            // Rows become GONE straight away, while the sub-buttons and titles animate out.
            itemViews.getOrNull(index)?.visibility = View.GONE
        }
    }
    /** Opens or closes the menu, as a tap on its button does. */
    fun toggle() {
        // Goes through the main button's click listener, so onStateChanged fires just as it does
        // for a real tap.
        findViewById<FloatingActionButton>(R.id.fab_menu_fab).performClick()
    }
    fun hideFab(){
        // The layout is hidden from the block passed to animateScale, not right away. menuState is
        // left unchanged, so an open menu stays OPEN.
        findViewById<FloatingActionButton>(R.id.fab_menu_fab).animateScale(duration = 150) {
            visibility= View.GONE
        }
    }

}
