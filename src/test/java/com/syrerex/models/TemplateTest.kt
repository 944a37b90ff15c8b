/*
 * Tests the Template model without any UI. It covers duplicating a classic template, moving a
 * watermark concept to the front, a Gson round trip of coded concepts, and the export file name
 * taken from a stored preference. Each test builds its own Template, so no state is shared between
 * them. The one exception is the preferences store and AppSession used by the last test.
 */
package com.syrerex.models

import android.util.Size
import app.storage.PreferencesStore
import com.google.gson.Gson
import com.syrerex.application.AppSession
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.concept.WatermarkConcept
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TemplateTest {

    @Test
    fun duplicateOfAClassicTemplateIsANewPrivateUnsyncedTemplateToCreate() {
        val concept = Concept(ObjectCategory.OBJECT)
        // Every field set here differs from what a fresh copy is expected to get, so each
        // assertion below shows a reset.
        val original = Template(mutableListOf(concept), Size(800, 600)).apply {
            assetsPath = "templates/a.zip"
            isPrivate = false
            userId = 7
            updatedAt = "2021-01-01T00:00:00.000000Z"
        }

        // With fromClassic true, the copy is expected to be a new private template with no owner,
        // no assets and not synced.
        val copy = Template.duplicate(original, fromClassic = true)

        assertNotEquals(original.id, copy.id)
        assertEquals(Template.LocalState.CREATE, copy.localState)
        assertTrue(copy.isPrivate)
        assertEquals(0, copy.userId)
        assertEquals("", copy.assetsPath)
        assertFalse(copy.isSynced)
        // Concepts are shared by reference, not deep-copied: the copy's only concept is the very
        // same object.
        assertSame(concept, copy.concepts.single())
        // The original keeps its assets path and UP_TO_DATE state, so duplicate must not change
        // its argument.
        assertEquals("templates/a.zip", original.assetsPath)
        assertEquals(Template.LocalState.UP_TO_DATE, original.localState)
    }

    @Test
    fun prioritizeWatermarkMovesOnlyTheFirstWatermarkToTheFront() {
        val first = Concept(ObjectCategory.OBJECT)
        val watermark = WatermarkConcept()
        val text = Concept(ObjectCategory.TEXT)
        val secondWatermark = WatermarkConcept()
        val concepts = listOf(first, watermark, text, secondWatermark)

        // Worked case: the watermark at index 1 moves to index 0, the object shifts to 1, and the
        // second watermark stays at index 3.
        assertEquals(listOf(watermark, first, text, secondWatermark), Template.prioritizeWatermark(concepts))
        // The input list is left as it was; the reordered list is a separate one.
        assertEquals(listOf(first, watermark, text, secondWatermark), concepts)
    }

    @Test
    fun codedConceptsSurviveTheTemplateJsonRoundTrip() {
        val coded = CodedConcept(
            dir = "Person_abc",
            blendMode = "CIMultiplyBlendMode",
            isReplaceable = true,
            appliedActions = mutableListOf(CodedAction("Contrast", hashMapOf("rawInput" to 40f))),
            codedSegmentations = mutableListOf(CodedSegmentation(label = "Person")),
            rotationScaleTransform = arrayListOf(2f, 0f, 0f, 2f, 10f, -20f)
        ).apply { text = CodedText().apply { rawText = "Hi" } }
        val template = Template(Size(100, 100)).apply {
            codedConcepts = listOf(coded)
            isPrivate = false
        }

        val json = Gson().toJson(template)
        val read = Gson().fromJson(json, Template::class.java).codedConcepts.single()

        // isPrivate is written under the key private, so the JSON name differs from the Kotlin
        // property.
        assertTrue(json.contains("\"private\":false"))
        assertTrue(json.contains("\"isReplaceable\":true"))
        // The coded dir Person_abc comes back as id abc with label PERSON, split at the
        // underscore.
        assertEquals("abc", read.id)
        assertEquals(ObjectCategory.PERSON, read.label)
        assertEquals("CIMultiplyBlendMode", read.blendMode)
        assertEquals(coded.rotationScaleTransform, read.rotationScaleTransform)
        assertEquals("Hi", read.text?.rawText)
        // After the round trip the text has an attribute whose range runs from 0 over the two
        // characters of Hi.
        assertEquals(arrayListOf(0, 2), read.text?.attributes?.first()?.range)
        // Numbers come back from JSON as Double; FilterAction.applyAttributes turns them into Float.
        assertEquals(40.0, read.appliedActions.single().attributes["rawInput"])
    }

    @Test
    fun theExportFileFollowsTheFormatChosenInThePreferences() {
        val context = RuntimeEnvironment.getApplication()
        AppSession.init(context)
        // With no stored choice, the export file is a PNG.
        assertEquals("export.png", Template.getExportFileName())

        // A write through a new PreferencesStore is enough to change the next call's result, so
        // the name is read from preferences on each call.
        PreferencesStore(context).putString("ExportType", ImageFormat.JPG.toString())

        assertEquals("export.jpg", Template.getExportFileName())
    }
}
