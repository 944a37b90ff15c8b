/*
 * Tests the font picker sheet against font lists and files served by LocalServices, in a fresh
 * Koin container holding the picker module, a FontDataSource and a FontManager. setUp clears
 * favourites, initialises the manager and waits until a font cell follows the trending section. It
 * then puts the sheet in an activity and waits for more than twenty cells. sections() flattens the
 * cells into one string per section, title first and then family names, and row() scrolls a
 * matching cell into view and returns its laid-out row.
 */
package com.syrerex.features.picker_font.ui.view

import org.robolectric.annotation.Config
import android.graphics.Typeface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.template.sync.FontManager
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_font.data.GoogleFontMetadata
import com.syrerex.features.picker_font.data.PhotoRoomFont
import com.syrerex.features.picker_font.data.cell.FontCategoryCell
import com.syrerex.features.picker_font.data.cell.FontCell
import com.syrerex.models.User
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import picker.pickerModule
import picker.waitUntil
import stubs.server.LocalServices
import template.datasource.FontDataSource

@RunWith(RobolectricTestRunner::class)
// The parts under test set up their own container and data, without the program's start.
@Config(application = android.app.Application::class)
class FontPickerBottomSheetTest {

    private lateinit var activity: AppCompatActivity
    private lateinit var sheet: FontPickerBottomSheet
    private val selected = ArrayList<PhotoRoomFont>()

    @Before
    fun setUp() {
        LocalServices.start()
        // Stops any container left by another test before starting this one; tearDown stops it
        // again.
        stopKoin()
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(pickerModule(), module {
                single { FontDataSource(androidContext(), get()) }
                single { FontManager(androidContext(), get()) }
            })
        }
        User.init(RuntimeEnvironment.getApplication())
        // With no favourites, the first section is Recommended.
        User.preferences.favoriteFonts = emptyList()
        val fontManager = GlobalContext.get().get<FontManager>()
        fontManager.init()
        // Both remote lists (popular, then trending) have arrived.
        waitUntil {
            // The callbacks are no-ops and only the returned items are inspected. If trending is
            // absent, indexOfFirst gives -1, so the check looks at item 0.
            fontManager.getFontItems(false, {}, { false }, {}, {}, {}).let { items ->
                items.getOrNull(items.indexOfFirst { it.name == "font_category_cell_trending" } + 1) is FontCell
            }
        }
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        sheet = FontPickerBottomSheet(activity, Robolectric.buildAttributeSet().build())
        activity.setContentView(sheet)
        // Each selected font is recorded for the assertions.
        sheet.onFontSelected = { selected += it }
        sheet.setFontManager(fontManager)
        waitUntil { sheet.fontCells.size > 20 }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /** Section titles, each with the family names of its fonts. */
    private fun sections(): List<String> = sheet.fontCells.mapNotNull {
        // Example: cells #Trending, A, B, #serif, A join to "#Trending,A,B,#serif,A", which splits
        // on ",#" into "#Trending,A,B" and "serif,A". The leading # left on the first is then
        // removed, and a section with no fonts is just its title.
        when (it) {
            is FontCategoryCell -> "#" + it.fontCategory
            is FontCell -> it.font.familyName
            else -> null
        }
    }.joinToString(",").split(",#").map { it.removePrefix("#") }

    /** The laid-out row of the first cell matching, scrolled into view. */
    private fun row(match: (Any) -> Boolean): View {
        val list = sheet.findViewById<RecyclerView>(R.id.font_picker_recycler_view)
        val position = sheet.fontCells.indexOfFirst(match)
        list.scrollToPosition(position)
        // The row exists only once the RecyclerView has laid it out after the scroll.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Matches only GoogleFontMetadata cells, which skips other cells with the same family name.
     */
    private fun fontRow(family: String) = row { it is FontCell && it.font.familyName == family && it.font is GoogleFontMetadata }

    @Test
    fun listsTheSectionsWithBundledRecommendedFontsAndShowsOrHidesAllFonts() {
        val recommended = "Recommended,Abril Fatface,Aileron,Anton"
        // Only the first four entries of the Recommended section are checked.
        assertEquals(recommended, sections()[0].split(",").take(4).joinToString(","))
        assertEquals(
            listOf(
                "Trending,DejaVu Serif,DejaVu Sans,DejaVu Sans Mono", "Popular,DejaVu Sans,DejaVu Serif,DejaVu Sans Mono",
                "serif,DejaVu Serif", "sans-serif,DejaVu Sans", "display", "handwriting", "monospace,DejaVu Sans Mono", "All fonts"
            ),
            sections().drop(1)
        )
        // Recommended fonts come from assets/fonts; one that is not bundled gets the app's fallback font.
        val anton = row { it is FontCell && it.font.familyName == "Anton" }.findViewById<TextView>(R.id.font_picker_font_title)
        val lato = row { it is FontCell && it.font.familyName == "Lato" }.findViewById<TextView>(R.id.font_picker_font_title)
        // Waits until both rows have a typeface other than the default; the two must then differ.
        waitUntil { anton.typeface != Typeface.DEFAULT && lato.typeface != Typeface.DEFAULT }
        assertNotSame(anton.typeface, lato.typeface)

        val show = row { it is FontCategoryCell && it.name == "font_category_cell_all_fonts" }.findViewById<TextView>(R.id.font_picker_font_category_show)
        assertEquals("Show", show.text.toString())
        // Show expands All fonts to every family in alphabetical order; the second tap below
        // collapses it back to its title.
        show.performClick()
        waitUntil { sections().last() == "All fonts,DejaVu Sans,DejaVu Sans Mono,DejaVu Serif" }
        row { it is FontCategoryCell && it.name == "font_category_cell_all_fonts" }.findViewById<TextView>(R.id.font_picker_font_category_show).performClick()
        waitUntil { sections().last() == "All fonts" }
    }

    @Test
    fun selectingAFontDownloadsItsFileAndCallsBack() {
        fontRow("DejaVu Sans").findViewById<View>(R.id.font_picker_font_container).performClick()
        waitUntil { selected.isNotEmpty() }
        assertEquals("DejaVu Sans", selected.single().familyName)
        assertEquals("DejaVu Sans", sheet.findViewById<TextView>(R.id.font_picker_subtitle).text.toString())
        // The downloaded file is cached under the family name and must equal the served file byte
        // for byte.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "fonts/DejaVu Sans")
        assertArrayEquals(File(LocalServices.dataDirectory, "fonts/DejaVuSans.ttf").readBytes(), file.readBytes())
        waitUntil { fontRow("DejaVu Sans").findViewById<View>(R.id.font_picker_font_selected).visibility == View.VISIBLE }
    }

    @Test
    fun theStarAddsAndRemovesAFavourite() {
        fontRow("DejaVu Serif").findViewById<View>(R.id.font_picker_font_favorite).performClick()
        // A favourite adds a Favorites section in first place that lists that font.
        waitUntil { sections()[0] == "Favorites,DejaVu Serif" }
        assertEquals(listOf("DejaVu Serif"), User.preferences.favoriteFonts.map { it.familyName })

        // The favourite's cell has a name starting font_cell_favorite_; its star removes the
        // favourite, and Recommended is first again.
        row { it is FontCell && it.name.startsWith("font_cell_favorite_") }.findViewById<View>(R.id.font_picker_font_favorite).performClick()
        waitUntil { sections()[0].startsWith("Recommended") }
        assertEquals(emptyList<PhotoRoomFont>(), User.preferences.favoriteFonts)
    }

    @Test
    fun searchFindsWholeFamilyNamesAndAnEmptySearchRestoresTheList() {
        val full = sections()
        // The search field sits in the one cell that is neither a font nor a category.
        val search = row { it !is FontCell && it !is FontCategoryCell }.findViewById<EditText>(R.id.font_picker_search_edit_text)
        search.setText("dejavu serif")
        // The match ignores case, and the result is a single DejaVu Serif cell with no section
        // titles.
        waitUntil { sections() == listOf("DejaVu Serif") }
        // Only whole family names match.
        search.setText("DejaVu")
        // No whole name matches, so no font or category cells remain: the join gives an empty
        // string and the split gives one empty section.
        waitUntil { sections() == listOf("") }
        search.setText("")
        // Clearing the search brings back exactly the sections from before it.
        waitUntil { sections() == full }
    }
}
