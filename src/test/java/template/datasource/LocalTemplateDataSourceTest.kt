/*
 * Tests the local template store on DataLayer's local services. Each test saves a template or
 * takes one from the catalogue, then lists it with fetchTemplates or opens it with updateTemplate.
 * Every call goes through data.run, which works off the main thread while the main looper is
 * idled.
 */
package template.datasource

import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.robolectric.annotation.Config
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.syrerex.models.ObjectCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
// The parts under test set up their own container and data, without the program's start.
@Config(application = android.app.Application::class)
class LocalTemplateDataSourceTest {

    /**
     * JUnit builds a new instance per test, so each test has a new user whose store holds only
     * that test's templates.
     */
    private val data = DataLayer()

    /** No one signed in for the next test's start. */
    @After fun signedOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun aSavedTemplateIsListedAndOpensWithItsConceptsInPlace() {
        // The scale comes first, then the translation, so a point (x, y) maps to (0.5x + 30, 0.5y
        // + 12).
        val moved = Matrix().apply { setScale(0.5f, 0.5f); postTranslate(30f, 12f) }
        val template = data.savedTemplate("Mine")
        template.concepts[0].transform.set(moved)
        data.run { data.local.saveTemplateData(template, template.concepts[0].loadSourceBitmap()).await() }

        val listed = data.run { data.local.fetchTemplates().await() }.single()
        val opened = data.run { data.local.updateTemplate(listed, true, null).await() }

        assertEquals("Mine", listed.name)
        assertEquals(listOf(ObjectCategory.OBJECT, ObjectCategory.BACKGROUND), opened.concepts.map { it.label })
        assertEquals(moved, opened.concepts[0].transform)
        // 0.25 equals the cut-out's left edge in savedTemplate, x 20, over the photo's width, 80.
        assertEquals(0.25f, opened.concepts[0].pixelBox.left)
    }

    @Test
    fun aTemplateGivenAnIdWithNothingSavedUnderItIsListedOnceUnderThatId() {
        val template = data.savedTemplate("Mine")
        // single() fails if the template shows up under both its old id and its new one.
        data.run { data.local.renameTemplate(template, "backend-id").await() }
        val listed = data.run { data.local.fetchTemplates().await() }.single()
        assertEquals("backend-id" to "Mine", listed.id to listed.name)
        assertEquals(2, data.run { data.local.updateTemplate(listed, true, null).await() }.concepts.size)
    }

    @Test
    fun aCatalogueTemplatesAssetsAreDownloadedUnzippedAndMadeIntoConcepts() {
        val template = data.run { data.remote.getTemplateCategoriesAsync(null).await() }
            .results.values.flatMap { it.templates }.first { it.id == "tpl-product-clean" }
        val opened = data.run { data.local.updateTemplate(template, false, null).await() }

        assertEquals(listOf(ObjectCategory.OBJECT, ObjectCategory.BACKGROUND), opened.concepts.map { it.label })
        // decodeFile gives null for a missing or undecodable file, so the width check would then
        // fail with an exception.
        val image = BitmapFactory.decodeFile(opened.concepts[0].sourceFile!!.path)
        assertTrue(image.width > 0 && opened.concepts[1].maskFile!!.isFile)
    }
}
