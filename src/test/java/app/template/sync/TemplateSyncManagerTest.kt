/*
 * Exercises template sync between the device's store and the backend through a DataLayer, which
 * gives the tests the backend API and its token, the local template source, the sync manager, and
 * helpers that save a template and run a sync. Each test saves templates locally, calls
 * data.sync() one or more times, and then compares the backend's list with the local one. The
 * cases are a push followed by the pull of a rename made on the backend, sharing, a local edit
 * that conflicts with a backend change, and deleting a pushed duplicate. Firebase is signed out
 * after every test.
 */
package app.template.sync

import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.robolectric.annotation.Config
import com.syrerex.models.Template
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import template.datasource.DataLayer

@RunWith(RobolectricTestRunner::class)
// The parts under test set up their own container and data, without the program's start.
@Config(application = android.app.Application::class)
class TemplateSyncManagerTest {

    /**
     * JUnit 4 builds a new test-class instance for each test method, so every test gets a
     * DataLayer of its own.
     */
    private val data = DataLayer()

    /** No one signed in for the next test's start. */
    @After fun signedOut() = FirebaseAuth.getInstance().signOut()

    /**
     * runBlocking lets the test thread wait on the suspending API call and assert on the backend's
     * list directly.
     */
    private fun remoteTemplates() = runBlocking { data.api.getUserTemplates(data.token, 1, 50, 0, "") }.results

    /**
     * The await() inside needs a suspending context, which the block passed to DataLayer.run
     * provides.
     */
    private fun localTemplates() = data.run { data.local.fetchTemplates().await() }

    /** The backend's copy changed as another device would change it. */
    private fun renameOnTheBackend(template: Template, name: String) = runBlocking {
        // Only the backend's record changes here and the local store is left alone, so the next
        // sync has to pull the new name.
        data.api.updateTemplate(data.token, template.id, template.copy().also { it.name = name })
    }

    @Test
    fun aLocalTemplateIsPushedAndAChangeMadeElsewhereIsPulled() {
        // The first sync pushes the only local template; single() fails if the backend then holds
        // none or more than one.
        data.savedTemplate("Mine")
        data.sync()
        val pushed = remoteTemplates().single()
        renameOnTheBackend(pushed, "Renamed elsewhere")
        data.sync()

        // After the second sync the local copy must keep the pushed id, carry the backend's new
        // name and be marked UP_TO_DATE.
        val local = localTemplates().single()
        assertEquals(pushed.id, local.id)
        assertEquals("Renamed elsewhere", local.name)
        assertEquals(Template.LocalState.UP_TO_DATE, local.localState)
    }

    @Test
    fun sharingAPushedTemplateMakesItPublicOnTheBackend() {
        val saved = data.savedTemplate("Mine")
        data.sync()
        val pushed = localTemplates().single()

        // The synced template is shared with the source bitmap of the first concept of the
        // template as first saved; the returned URI's last path segment must be the template's id.
        val uri = data.run { data.sync.shareEditTemplateAsync(pushed, saved.concepts[0].loadSourceBitmap()).await() }

        assertEquals(pushed.id, uri?.lastPathSegment)
        assertEquals(false, runBlocking { data.api.getWebTemplate(pushed.id, "any") }.isPrivate)
    }

    @Test
    fun anEditOfAStaleCopyIsKeptAsANewTemplateBesideTheBackendsVersion() {
        data.savedTemplate("Mine")
        data.sync()
        val pushed = localTemplates().single()
        renameOnTheBackend(pushed, "Renamed elsewhere")
        // The local edit comes after the backend's rename, so both sides have changed since the
        // last sync; after the two syncs below, both lists must hold both names, with the local
        // edit kept as a template of its own.
        pushed.name = "Edited here"
        data.run { data.local.saveTemplateData(pushed, null).await() }
        data.sync()
        data.sync()

        assertEquals(setOf("Renamed elsewhere", "Edited here"), remoteTemplates().map { it.name }.toSet())
        assertEquals(setOf("Renamed elsewhere", "Edited here"), localTemplates().map { it.name }.toSet())
    }

    @Test
    fun aDuplicateIsPushedAndDeletingItRemovesItHereAndOnTheBackend() {
        val original = data.savedTemplate("Mine")
        // Reloading the saved template yields a second local template with its own id, which the
        // first sync pushes next to the original.
        val duplicate = data.run { data.local.reloadTemplate(original).await() }
        data.sync()
        assertEquals(2, remoteTemplates().size)
        // The duplicate's id is looked up among idMapping's values, and the matching key is the id
        // used below to fetch it from the local store; single() fails unless exactly one entry
        // maps to it.
        val pushedDuplicate = TemplateSyncManager.idMapping.filterValues { it == duplicate.id }.keys.single()

        // The delete runs inside data.sync's block; afterwards only the original may remain
        // locally, and the local and backend id lists must match in the same order.
        data.sync { data.sync.deleteTemplate(data.run { data.local.fetchTemplate(pushedDuplicate).await()!! }) }

        assertEquals(listOf(original.name), localTemplates().map { it.name })
        assertEquals(localTemplates().map { it.id }, remoteTemplates().map { it.id })
    }
}
