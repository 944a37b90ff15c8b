/*
 * Shows a bottom-sheet font list for a text concept, with search, a favorites filter, downloads
 * and selection. setFontManager must run first: it sizes the panel, wires the close button, title
 * and RecyclerView around a CoreAdapter, then builds the list. bindEditItem takes the selected
 * font from a TextConcept and rebuilds. createFontCells makes the callbacks, gets cells from
 * FontManager on the main-dispatcher scope, puts a search cell first and hands them to the
 * adapter; favorite and category callbacks call it again, so each change rebuilds the whole list.
 */
package com.syrerex.features.picker_font.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.template.sync.FontManager
import app.template.sync.FontMatchPredicate
import app.imageutil.dpToPx
import app.imageutil.getScreenHeight
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_font.data.PhotoRoomFont
import com.syrerex.features.picker_font.data.cell.FontCategoryCell
import com.syrerex.features.picker_font.data.cell.FontCell
import com.syrerex.features.picker_font.data.cell.FontSearchCell
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.models.User
import com.syrerex.shared.ui.cell.CellItem
import com.syrerex.shared.ui.cell.CoreAdapter
import com.syrerex.shared.ui.cell.DividerDecoration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class FontPickerBottomSheet @JvmOverloads constructor(
    context: Context, attrs: AttributeSet
) : FrameLayout(context, attrs), CoroutineScope {
    var onClose: (() -> Unit)? = null

    var onFontSelected: ((PhotoRoomFont) -> Unit)? = null

    /**
     * Null until setFontManager; while null, createFontCells shows nothing new and favorite
     * toggles store nothing.
     */
    internal var fontManager: FontManager? = null
    /**
     * Copied from the category cell's isExpanded and passed to getFontItems on every rebuild.
     */
    private var favoritesOnly = false

    internal var adapter: CoreAdapter? = null
    /**
     * Backing list given to the adapter at construction; new content reaches the screen through
     * adapter.updateCells.
     */
    internal val fontCells = ArrayList<CellItem>()

    /**
     * Set only by bindEditItem from a TextConcept; cells match it by font name alone.
     */
    internal var selectedFont: PhotoRoomFont? = null

    /**
     * Launched work runs on the main dispatcher, and with SupervisorJob one failing coroutine does
     * not cancel the others.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + SupervisorJob()

    private val heightRatio = 0.5f
    private val maxHeight = 480.dpToPx()

    init {
        inflate(context, R.layout.view_font_picker_bottom_sheet, this)
    }

    fun setFontManager(fontManager: FontManager) {
        this.fontManager = fontManager

        val context = context
        findViewById<ConstraintLayout>(R.id.font_picker_container).layoutParams.let { params ->
            (params as? LayoutParams)?.let {
                val height = (context.getScreenHeight() * heightRatio).toInt()
                // E.g. a 2000 px screen gives 1000 px, kept unless maxHeight is smaller, in which
                // case maxHeight is used.
                it.height = if (height > maxHeight) maxHeight else height
            }
        }
        if (context == null) return

        findViewById<FloatingActionButton>(R.id.font_picker_close).apply {
            setOnClickListener {
                onClose?.invoke()
            }
        }

        // Created before the RecyclerView is wired and before createFontCells, which pushes cells
        // through it.
        adapter = CoreAdapter(context, fontCells)

        findViewById<AppCompatTextView>(R.id.font_picker_title).apply {
            setOnClickListener(ScrollToTopClickListener(this@FontPickerBottomSheet))
        }

        val recyclerView = findViewById<RecyclerView>(R.id.font_picker_recycler_view)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            setHasFixedSize(true)
            adapter = this@FontPickerBottomSheet.adapter
            addItemDecoration(
                DividerDecoration(
                    context,
                    orientation = LinearLayoutManager.VERTICAL,
                    includeLast = false
                )
            )
        }
        createFontCells()
    }

    /**
     * Resets the subtitle and scroll position; a concept that is not a TextConcept leaves the
     * previous selectedFont in place.
     */
    fun bindEditItem(concept: Concept?) {
        findViewById<AppCompatTextView>(R.id.font_picker_subtitle).text = ""
        findViewById<RecyclerView>(R.id.font_picker_recycler_view).layoutManager?.scrollToPosition(0)
        when (concept) {
            is TextConcept -> {
                selectedFont = concept.font
                findViewById<AppCompatTextView>(R.id.font_picker_subtitle).apply {
                    text = selectedFont?.familyName
                    // A null or empty family name leaves the subtitle hidden.
                    isVisible = text.isNotEmpty()
                }
            }
        }
        createFontCells()
    }

    private fun createFontCells() {

        val selectedFilter: (cell: FontCell) -> Boolean = { cell ->
            cell.font.name == (selectedFont?.name ?: "")
        }

        // Stores the favorite change on a copy of the saved list, writes it back and persists it,
        // then rebuilds the list even when fontManager is null.
        val onFavoriteToggle: (cell: FontCell) -> Unit = { cell ->
            if (fontManager != null) {
                val font = cell.font
                // The cell's isFavorite is taken as the favorite state to store: true adds, false
                // removes.
                val isFavorite = cell.isFavorite
                val favoriteFonts = ArrayList<PhotoRoomFont>()
                favoriteFonts.addAll(User.preferences.favoriteFonts)
                val favoriteFont = PhotoRoomFont(font.name, font.familyName, font.source)
                if (isFavorite) {
                    // Add the font only if no favorite has the same name and family
                    if (favoriteFonts.none { it.name == favoriteFont.name && it.familyName == favoriteFont.familyName }) {
                        favoriteFonts.add(favoriteFont)
                    }
                } else {
                    favoriteFonts.removeIf(FontMatchPredicate(favoriteFont))
                }
                User.preferences.favoriteFonts = favoriteFonts
                User.updateUserPreferences()
            }
            createFontCells()
        }

        // The cell is flagged downloading before the work is launched on this scope.
        val onDownload: (cell: FontCell) -> Unit = { cell ->
            cell.isDownloading = true
            launch {
                FontSelectionCoroutine(this@FontPickerBottomSheet, cell)()
            }
        }

        val onSelect: (cell: FontCell) -> Unit = { cell ->
            launch {
                applyFont(this@FontPickerBottomSheet, cell)
            }
        }

        // The category's expanded state decides favoritesOnly for the next getFontItems call.
        val onCategory: (cell: FontCategoryCell) -> Unit = { cell ->
            favoritesOnly = cell.isExpanded
            createFontCells()
        }

        // A new search cell is made on every rebuild; an empty query restores the full list, any
        // other runs the search in a coroutine that also gets this cell.
        val searchCell = FontSearchCell().apply {
            onSearch = { query ->
                if (query.isEmpty()) {
                    createFontCells()
                } else {
                    launch {
                        createFontCellsCoroutine(this@FontPickerBottomSheet, query, selectedFilter, onDownload, onFavoriteToggle, this@apply)
                    }
                }
            }
        }
        launch {
            fontManager?.let { fontManager ->
                val cells = fontManager.getFontItems(favoritesOnly, onDownload, selectedFilter, onFavoriteToggle, onCategory, onSelect)
                // Index 0 keeps the search row above every font row; getFontItems must return a
                // mutable list.
                cells.add(0, searchCell)
                launch(Dispatchers.Main) {
                    adapter?.updateCells(cells)
                }
            }
        }
    }

    companion object {
        const val VISIBLE = 0
    }

}
