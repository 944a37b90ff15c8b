/*
 * Builds the font picker's list of cells and loads typefaces, drawing on three in-memory font
 * lists that init fills in the background from the bundled fonts and the font data source. The
 * lists are copy-on-write, so getFontItems and searchFonts can iterate them on other threads while
 * init replaces their contents. Until init has finished, the Google-backed sections are empty and
 * favorites from that source cannot be resolved. The data source does the actual typeface loading;
 * this class only picks the metadata to pass to it.
 */
package app.template.sync

import android.content.Context
import android.graphics.Typeface
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_font.data.EmbeddedFontMetadata
import com.syrerex.features.picker_font.data.GoogleFontMetadata
import com.syrerex.features.picker_font.data.GoogleFontMetadata.FontSubset
import com.syrerex.features.picker_font.data.PhotoRoomFont
import com.syrerex.features.picker_font.data.PhotoRoomFont.FontSource
import com.syrerex.features.picker_font.data.cell.FontCategoryCell
import com.syrerex.features.picker_font.data.cell.FontCell
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.models.BundledFont
import com.syrerex.models.User
import template.datasource.FontDataSource
import com.syrerex.shared.ui.cell.CellItem
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FontManager(private val context: Context, private val fontDataSource: FontDataSource) {
    private val embeddedFonts: MutableList<EmbeddedFontMetadata> = CopyOnWriteArrayList()
    private val googleFonts: MutableList<GoogleFontMetadata> = CopyOnWriteArrayList()
    private val trendingFonts: MutableList<GoogleFontMetadata> = CopyOnWriteArrayList()

    private val categories = listOf("serif", "sans-serif", "display", "handwriting", "monospace")

    fun init() {
        // The launch is not tied to any lifecycle, and init returns before any list is filled.
        GlobalScope.launch {
            try {
                // Between clear and addAll, readers briefly see an empty list.
                embeddedFonts.clear()
                embeddedFonts.addAll(BundledFont.values()
                    .map { EmbeddedFontMetadata(it.fileName, it.displayName) })
                // If this await throws, the catch logs the error. googleFonts and trendingFonts
                // then keep their previous contents, because they are cleared only after a
                // successful load.
                val popularFonts = fontDataSource.getPopularFontsAsync().await()
                googleFonts.clear()
                googleFonts.addAll(popularFonts)
                val loadedTrendingFonts = fontDataSource.getTrendingFontsAsync().await()
                trendingFonts.clear()
                trendingFonts.addAll(loadedTrendingFonts)
            } catch (exception: Exception) {
                timber.log.Timber.e(exception, "Can't init FontManager")
            }
        }
    }

    suspend fun searchFonts(
        query: String,
        isSelectedFont: (FontCell) -> Boolean,
        onFontSelected: (FontCell) -> Unit,
        onFavoriteSelected: (FontCell) -> Unit
    ): ArrayList<CellItem> = withContext(Dispatchers.Default) {
        val results = arrayListOf<CellItem>()
        // The match is exact and ignores case, not a substring match. A query of "roboto" finds
        // "Roboto", but "Rob" finds nothing.
        googleFonts.filter { font -> font.familyName.equals(query, true) }
            .sortedWith(SearchFamilyComparator())
            .forEach { font ->
                results.add(
                    FontCell(
                        font,
                        isFavoriteFont(font),
                        false,
                        isSelectedFont,
                        onFontSelected,
                        onFavoriteSelected
                    )
                )
            }
        return@withContext results
    }

    fun getFontItems(
        isAllFontsExpanded: Boolean,
        onFontSelected: (FontCell) -> Unit,
        isSelectedFont: (FontCell) -> Boolean,
        onFavoriteSelected: (FontCell) -> Unit,
        onShowAllFontClicked: (FontCategoryCell) -> Unit,
        applyFontAsync: (FontCell) -> Unit
    ): ArrayList<CellItem> {
        val fonts = arrayListOf<CellItem>()

        // The favorites header is added whenever the preference list is non-empty. Favorites that
        // findMetadata cannot resolve are dropped by mapNotNull, so the section can end up with a
        // header and no cells.
        var userFavorites = User.preferences.favoriteFonts
        if (userFavorites.isNotEmpty()) {
            val title = context.getString(R.string.edit_template_font_picker_favorites)
            fonts.add(FontCategoryCell("favorites", title))
            userFavorites.mapNotNull { font -> findMetadata(font) }.forEach { font ->
                fonts.add(
                    FontCell(
                        font,
                        true,
                        false,
                        isSelectedFont,
                        onFontSelected,
                        onFavoriteSelected,
                        applyFontAsync
                    ).apply {
                        // The name is built from the font's fields. For name "Roboto-Bold" and
                        // family "Roboto" it is "font_cell_favorite_Roboto-Bold_Roboto".
                        name =
                            "font_cell_favorite_${font.name}_${font.familyName}"
                    })
            }
        }

        run {
            val title = context.getString(R.string.edit_template_font_picker_recommended)
            fonts.add(FontCategoryCell("recommended", title))
            // Only the favorites and embedded sections pass applyFontAsync to their cells; the
            // trending, popular and later sections do not.
            embeddedFonts.forEach { font ->
                fonts.add(
                    FontCell(
                        font,
                        isFavoriteFont(font),
                        false,
                        isSelectedFont,
                        onFontSelected,
                        onFavoriteSelected,
                        applyFontAsync
                    )
                )
            }
        }

        run {
            val title = context.getString(R.string.edit_template_font_picker_trending)
            fonts.add(FontCategoryCell("trending", title))
            // take(10) keeps at most the first ten fonts, in the order the data source returned
            // them.
            trendingFonts.take(10).forEach { font ->
                fonts.add(
                    FontCell(
                        font,
                        isFavoriteFont(font),
                        false,
                        isSelectedFont,
                        onFontSelected,
                        onFavoriteSelected
                    )
                )
            }
        }

        run {
            val title = context.getString(R.string.edit_template_font_picker_popular)
            fonts.add(FontCategoryCell("popular", title))
            googleFonts.take(10).forEach { font ->
                fonts.add(
                    FontCell(
                        font,
                        isFavoriteFont(font),
                        false,
                        isSelectedFont,
                        onFontSelected,
                        onFavoriteSelected
                    )
                )
            }
        }

        val currentLocale = Locale.getDefault()
        // The lookup uses the language code alone, such as "ru". With no entry for it, the whole
        // language section is skipped.
        val languageSpecificFonts = GoogleFontMetadata.languageToSubset[currentLocale.language]
        if (languageSpecificFonts != null) {
            val langFonts =
                googleFonts.filter { font ->
                    // Subset names as used by the font metadata
                    val subsets =
                        languageSpecificFonts.map { subset ->
                            when (subset) {
                                // Each subset enum is mapped to the hyphenated name stored in the
                                // font's subsets. Names outside this list fall to the else branch,
                                // which lowercases the enum's toString.
                                FontSubset.CHINESE_SIMPLIFIED -> "chinese-simplified"
                                FontSubset.CHINESE_TRADITIONAL -> "chinese-traditional"
                                // Vietnamese has its own enum value, but it is matched through the
                                // latin-ext subset.
                                FontSubset.VIETNAMESE -> "latin-ext"
                                FontSubset.GREEK_EXT -> "greek-ext"
                                FontSubset.CYRILLIC_EXT -> "cyrillic-ext"
                                FontSubset.LATIN_EXT -> "latin-ext"
                                else -> subset.toString().lowercase(Locale.getDefault())
                            }
                        }
                    // A font qualifies if it shares at least one subset name with the mapped list.
                    font.subsets.intersect(subsets).isNotEmpty()
                }
            // This header is added only when a font matches. The sections above always add theirs,
            // even when empty.
            if (langFonts.isNotEmpty()) {
                val title = context.getString(R.string.edit_template_font_picker_language_specific)
                fonts.add(FontCategoryCell("specific", title))
                langFonts.take(10).forEach { font ->
                    fonts.add(
                        FontCell(
                            font,
                            isFavoriteFont(font),
                            false,
                            isSelectedFont,
                            onFontSelected,
                            onFavoriteSelected
                        )
                    )
                }
            }
        }

        // The category string itself serves as the header's title, so these titles do not come
        // from string resources.
        categories.forEach { category ->
            fonts.add(FontCategoryCell(category, category))
            // The match is exact and case-sensitive against the literal category names.
            val categoryFonts = googleFonts.filter { font -> font.category == category }
            categoryFonts.take(10).forEach { font ->
                fonts.add(
                    FontCell(
                        font,
                        isFavoriteFont(font),
                        false,
                        isSelectedFont,
                        onFontSelected,
                        onFavoriteSelected
                    )
                )
            }
        }
        fonts.add(
            FontCategoryCell(
                "all_fonts",
                context.getString(R.string.edit_template_font_picker_all_fonts)
            ).apply {
                // The all-fonts header carries the click handler. isAllFontsExpanded decides both
                // how it is drawn and, below, whether the full list follows it.
                isSelected = true
                isExpanded = isAllFontsExpanded
                onClick = onShowAllFontClicked
            }
        )
        if (isAllFontsExpanded) {
            // The sort uses natural String order, which is case-sensitive. "Zilla" therefore comes
            // before "abel".
            googleFonts.sortedWith(FamilyNameComparator()).forEach { font ->
                fonts.add(
                    FontCell(
                        font,
                        isFavoriteFont(font),
                        false,
                        isSelectedFont,
                        onFontSelected,
                        onFavoriteSelected
                    )
                )
            }
        }
        return fonts
    }

    fun getFirstFavoriteFont(): PhotoRoomFont? {
        // Returns null when there are no favorites or when the first favorite cannot be resolved.
        return User.preferences.favoriteFonts.firstOrNull()?.let { font -> findMetadata(font) }
    }

    /**
     * coroutineScope suspends until its async child completes, so the download has finished before
     * this function returns. The Deferred it hands back is already complete, and exceptions from
     * the data source propagate out of this call.
     */
    suspend fun downloadFontAsync(text: TextConcept): Deferred<Boolean> {
        return coroutineScope {
            async {
                val editFontAttribute =
                    text.codedText.attributes.firstOrNull() ?: return@async true
                val editPhotoRoomFont = PhotoRoomFont.fromTextAttribute(context, editFontAttribute)
                // findMetadata returns null for an unknown source or a Google font not yet loaded
                // by init. Either case also returns true without downloading.
                val editGoogleFont = findMetadata(editPhotoRoomFont) ?: return@async true
                // Pre download the typeface
                fontDataSource.getTypefaceAsync(editGoogleFont).await()
                return@async true
            }
        }
    }

    /**
     * The same suspension as in downloadFontAsync applies, so the returned Deferred is already
     * complete.
     */
    suspend fun getTypefaceAsync(font: PhotoRoomFont): Deferred<Typeface?> {
        return coroutineScope {
            async {
                fontDataSource.getTypefaceAsync(font).await()
            }
        }
    }

    /**
     * Source is compared as a string against each enum's toString. Embedded fonts are rebuilt from
     * the given name and family name without checking embeddedFonts. Google fonts resolve to the
     * first loaded entry with the same family name.
     */
    private fun findMetadata(font: PhotoRoomFont): PhotoRoomFont? {
        return when (font.source) {
            FontSource.EMBEDDED.toString() -> EmbeddedFontMetadata(
                font.name,
                font.familyName
            )

            FontSource.GOOGLE_FONT.toString() -> {
                googleFonts.firstOrNull { fontMetadata -> fontMetadata.familyName == font.familyName }
            }

            else -> null
        }
    }

    /**
     * A font counts as a favorite only when both its name and its family name match a stored
     * favorite.
     */
    private fun isFavoriteFont(font: PhotoRoomFont): Boolean {
        return User.preferences.favoriteFonts.any { favorite ->
            favorite.name == font.name && favorite.familyName == font.familyName
        }
    }

    /**
     * Orders fonts by family name with compareValues, using the String's natural, case-sensitive
     * order.
     */
    class FamilyNameComparator : Comparator<GoogleFontMetadata> {
        override fun compare(firstFont: GoogleFontMetadata, secondFont: GoogleFontMetadata): Int =
            compareValues(firstFont.familyName, secondFont.familyName)
    }

    /**
     * Uses the same ordering as FamilyNameComparator. In searchFonts it only orders results whose
     * family names differ by case.
     */
    class SearchFamilyComparator : Comparator<GoogleFontMetadata> {
        override fun compare(firstFont: GoogleFontMetadata, secondFont: GoogleFontMetadata): Int =
            compareValues(firstFont.familyName, secondFont.familyName)
    }
}
