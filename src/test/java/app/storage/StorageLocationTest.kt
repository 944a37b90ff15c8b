/*
 * Uploads a file under a user path at the user storage location, downloads it back and compares
 * the bytes. It then checks that the generic location gives no download URL for the same path, so
 * the two locations keep separate files.
 */
package app.storage

import android.net.Uri
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StorageLocationTest {

    @Test
    fun aFileStoredAtTheUserLocationReadsBackThereAndNotFromTheGenericOne() = runBlocking {
        val cacheDir = RuntimeEnvironment.getApplication().cacheDir
        // 100000 bytes counting up and wrapping every 256, so a short or shifted copy fails the
        // comparison.
        val zip = File(cacheDir, "template.zip").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        // The nanosecond time makes the path new on every run, so an earlier upload cannot satisfy
        // the check.
        val path = "users/templates/uid/${System.nanoTime()}/template.zip"

        StorageLocation.USER.reference.child(path).putFile(Uri.fromFile(zip)).await()
        val copy = File(cacheDir, "copy.zip")
        StorageLocation.USER.reference.child(path).getFile(copy).await()

        assertArrayEquals(zip.readBytes(), copy.readBytes())
        // runCatching turns the failed lookup into a failure result instead of ending the test.
        assertTrue(runCatching { StorageLocation.GENERIC.reference.child(path).downloadUrl.await() }.isFailure)
    }
}
