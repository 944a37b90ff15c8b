/*
 * Builds a template folder with a JSON file, a JPEG, an extra PNG and a layer folder holding an
 * image, zips it with a list of named files, unzips into a new folder and compares what comes
 * back. The check shows that the named files and the layer folder survive the round trip byte for
 * byte, while a top-level file missing from the list is left out.
 */
package app.imageutil

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateAssetsZipTest {

    @Test
    fun theUploadZipHoldsTheLayerFoldersAndTheNamedFilesAndUnzipsBackToThem() {
        val templateDir = Files.createTempDirectory("template").toFile()
        File(templateDir, "template.json").writeText("{\"id\":\"t1\"}")
        File(templateDir, "template.jpg").writeBytes(byteArrayOf(1, 2, 3))
        File(templateDir, "export.png").writeBytes(byteArrayOf(9))
        File(templateDir, "Object_c1").mkdirs()
        File(templateDir, "Object_c1/image.jpg").writeBytes(byteArrayOf(4, 5))
        val zip = File.createTempFile("assets_", ".zip")

        // Only top-level files on this list go in, so export.png is left out, while the Object_c1
        // folder goes in without being named.
        zipDirectory(templateDir, zip, arrayListOf("template.jpg", "template.json"))
        val assetsDir = Files.createTempDirectory("assets").toFile()
        unzip(zipFile = zip, targetDirectory = assetsDir)

        // Compared as a set, since File.list gives no fixed order.
        assertEquals(setOf("template.jpg", "template.json", "Object_c1"), assetsDir.list()!!.toSet())
        assertArrayEquals(byteArrayOf(4, 5), File(assetsDir, "Object_c1/image.jpg").readBytes())
        assertEquals("{\"id\":\"t1\"}", File(assetsDir, "template.json").readText())
        assertArrayEquals(byteArrayOf(1, 2, 3), File(assetsDir, "template.jpg").readBytes())
    }
}
