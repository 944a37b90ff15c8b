/*
 * Checks a concept's editing tools on their own, outside the editor: the defaults
 * CodedActionBinder applies, a coded action read from JSON, a slider bound to a tool, and placing
 * a masked bitmap into a box. The tool helper looks a tool up among an OverlayConcept's filter
 * items by its effect kind's key.
 */
package com.syrerex.features.template_edit.data.concept

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.view.ContextThemeWrapper
import com.google.android.material.slider.Slider
import com.google.gson.Gson
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.action.EffectKind
import com.syrerex.features.template_edit.data.action.FilterAction
import com.syrerex.models.CodedAction
import com.syrerex.models.DefaultEditActions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Overlays are used because their tools build no blur filter, which needs the native library.
 */
@RunWith(RobolectricTestRunner::class)
class ConceptTest {

    /**
     * Takes the first filter item named with the kind's key; first throws, or the cast fails, if
     * the concept has no such FilterAction.
     */
    private fun OverlayConcept.tool(kind: EffectKind) = filterItems.first { it.name == kind.key } as FilterAction

    @Test
    fun defaultEditActionsAreAppliedToTheConceptsTools() {
        val concept = OverlayConcept()

        // Only the binder's construction is used. The assertions below see the defaults it
        // applied, in DefaultEditActions order, with highlights at 10.
        CodedActionBinder(concept, null)

        assertEquals(DefaultEditActions.actions.map { it.name }, concept.filters.map { it.name })
        assertEquals(10f, concept.tool(EffectKind.HIGHLIGHTS).getCurrentValue())
    }

    @Test
    fun aCodedActionReadFromJsonSetsItsToolsValue() {
        val concept = OverlayConcept()
        val coded = Gson().fromJson("""{"name":"Contrast","attributes":{"rawInput":40.0}}""", CodedAction::class.java)
        val contrast = concept.tool(EffectKind.CONTRAST)

        contrast.applyAttributes(coded)
        // applyAttributes loads rawInput 40 into the tool, and apply then adds it to the concept,
        // where it is the single filter.
        contrast.apply(concept, null)

        assertEquals(listOf(contrast), concept.filters)
        assertEquals(40f, contrast.getCurrentValue())
    }

    @Test
    fun aSliderToolSpansItsEffectsRangeAndWritesTheEffect() {
        val contrast = OverlayConcept().tool(EffectKind.CONTRAST)
        val slider = Slider(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))

        // The empty lambda ignores change callbacks, but moving the slider still writes into the
        // effect's rawInput.
        contrast.bindSlider(slider) {}
        assertEquals(-100f, slider.valueFrom)
        assertEquals(100f, slider.valueTo)
        assertEquals(0f, slider.value)
        slider.value = 60f

        assertEquals(60f, contrast.effect.values["rawInput"])
        assertEquals(60f, contrast.getCurrentValue())
    }

    @Test
    fun theMasksWhitePartIsWhatShowsAndWhatTakesThePreviousBox() {
        val concept = Concept(com.syrerex.models.ObjectCategory.OBJECT)
        val source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val mask = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        for (x in 50 until 100) for (y in 20 until 60) mask.setPixel(x, y, Color.WHITE)
        runBlocking {
            concept.saveSourceBitmap(source)
            concept.saveMaskBitmap(mask)
        }

        val result = concept.getResultBitmap()
        // The white patch spans x 50 to 100 and y 20 to 60 of a 200 by 100 source, so the pixel
        // box is 0.25, 0.2, 0.5, 0.6. Fitted into a 100 by 100 box, the 50 by 40 patch scales to
        // 100 by 80 and is centred, giving 0 to 100 across and 10 to 90 down.
        concept.fitToPreviousBox(RectF(0f, 0f, 100f, 100f), Concept.BoundingBoxFitMode.FIT_IN_BOX)
        val placed = RectF(50f, 20f, 100f, 60f).also { concept.transform.mapRect(it) }

        assertEquals(RectF(0.25f, 0.2f, 0.5f, 0.6f), concept.pixelBox)
        // Outside the mask the result is transparent; inside it keeps the source's red.
        assertEquals(0, Color.alpha(result.getPixel(10, 10)))
        assertEquals(Color.RED, result.getPixel(60, 30))
        assertEquals(RectF(0f, 10f, 100f, 90f), placed)
    }
}
