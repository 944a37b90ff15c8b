package com.syrerex.features.template_edit.ui

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.syrerex.application.ColorPalette
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.home.data.RemoteTemplateDataSource
import com.syrerex.features.home.data.toHexColorString
import com.syrerex.features.picker_font.data.cell.FontCell
import com.syrerex.features.picker_font.data.GoogleFontMetadata
import com.syrerex.features.picker_font.ui.view.FontPickerBottomSheet
import com.syrerex.features.template_edit.data.concept.TextConcept
import com.syrerex.models.Template
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import picker.waitUntil
import stubs.server.LocalServices

/** Adding and changing a template's content from the editor: text, images, sharing. */
@RunWith(RobolectricTestRunner::class)
class EditTemplateContentTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun services() {
            LocalServices.start()
        }
    }

    private val context = RuntimeEnvironment.getApplication()

    private fun catalogueTemplate(id: String): Template = runBlocking {
        GlobalContext.get().get<RemoteTemplateDataSource>().getTemplateCategoriesAsync(null).await()
            .results.values.flatMap { it.templates }.first { it.id == id }
    }

    private fun open(template: Template): EditTemplateActivity {
        val editor = Robolectric.buildActivity(EditTemplateActivity::class.java, EditTemplateActivity.createIntent(context, template)).setup().get()
        // The window's surface, which a device gives the stage once it is laid out.
        editor.stageView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 1920)
        waitUntil(30_000) { editor.isTemplateEditable() }
        return editor
    }

    /** The text dialog on screen: types the text and validates it. */
    private fun EditTemplateActivity.typeText(text: String) {
        waitUntil { supportFragmentManager.fragments.any { it is AddTextConceptFragment && it.view != null } }
        val dialog = supportFragmentManager.fragments.filterIsInstance<AddTextConceptFragment>().single().requireView()
        dialog.findViewById<EditText>(R.id.add_text_concept_edit_text).setText(text)
        dialog.findViewById<View>(R.id.add_text_concept_validate_button).performClick()
        waitUntil { supportFragmentManager.fragments.none { it is AddTextConceptFragment } }
    }

    /** A tool of the selected layer, as the layers sheet hands it to the editor. */
    private fun EditTemplateActivity.useTool(name: String, category: Int? = null) =
        ToolHandler(this)(viewModel.getConceptActions().filter { category == null || it.name == category }.flatMap { it.tools }.first { it.action.name == name })

    /** Picks the colour at [position] in the layers sheet's colour row. */
    private fun EditTemplateActivity.pickColor(position: Int) {
        val colors = findViewById<RecyclerView>(R.id.bottom_sheet_tool_color_picker)
        waitUntil { colors.visibility == View.VISIBLE && colors.findViewHolderForAdapterPosition(position) != null }
        colors.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.color_picker_item).performClick()
    }

    @Test
    fun textIsAddedEditedAndStyled() {
        val editor = open(catalogueTemplate("tpl-product-clean"))
        editor.findViewById<View>(R.id.fab_menu_fab).performClick()
        editor.findViewById<View>(R.id.fab_menu_add_text_view).performClick()
        editor.typeText("Hello")
        // The new layer comes in selected, above the others and below the watermark.
        waitUntil { editor.viewModel.getCurrentConcept() is TextConcept && editor.stageView.currentConcept != null }
        val text = editor.getTemplate()!!.concepts[1] as TextConcept
        assertEquals("Hello", text.codedText.rawText)

        editor.useTool("Edit")
        editor.typeText("Sale")
        waitUntil { text.codedText.rawText == "Sale" }

        editor.useTool("font.more")
        val fonts = editor.findViewById<FontPickerBottomSheet>(R.id.edit_template_font_picker_bottom_sheet)
        waitUntil { BottomSheetBehavior.from(fonts).state == BottomSheetBehavior.STATE_EXPANDED }
        waitUntil { fonts.fontCells.any { it is FontCell && it.font.familyName == "DejaVu Serif" } }
        val list = fonts.findViewById<RecyclerView>(R.id.font_picker_recycler_view)
        val position = fonts.fontCells.indexOfFirst { it is FontCell && it.font.familyName == "DejaVu Serif" && it.font is GoogleFontMetadata }
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.font_picker_font_container).performClick()
        waitUntil { text.codedText.attributes.first().fontFamily == "DejaVu Serif" }

        val attribute = text.codedText.attributes.first()
        // The colour row starts with "no colour", then the palette.
        // Each of these tools closes the layer once it is drawn again; the layer is then picked again.
        fun style(name: String, category: Int? = null, color: Int? = null) {
            editor.selectConcept(text)
            editor.useTool(name, category)
            color?.let { editor.pickColor(it) }
            waitUntil { editor.viewModel.getCurrentConcept() == null }
        }
        style("Color", R.string.action_color, 2)
        assertEquals(Color.parseColor(ColorPalette.colors[1]).toHexColorString(), attribute.foregroundColor)
        style("2")
        assertEquals(2, attribute.alignment)
        style("Color", R.string.action_background, 3)
        assertEquals(Color.parseColor(ColorPalette.colors[2]).toHexColorString(), attribute.backgroundColor)
    }
}
