/*
 * Runs the DLP client against a local stub of the portal served from a folder of files. It walks a
 * product's design categories, one category's designs, a single design's details and its zip
 * download, and the font families. Both the portal and the client are closed by use when their
 * blocks end.
 */
package de.obberix.dlp

import de.obberix.dlp.model.flatten
import dlpportal.DlpPortalServer
import io.ktor.client.features.ClientRequestException
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric: coroutines look up android.os.Build, which only loads in its sandbox. */
@RunWith(RobolectricTestRunner::class)
class DLPTest {
    /**
     * Folder the stub portal serves; the download below is compared byte for byte with a zip under
     * it.
     */
    private val files = File("stubs/dlpportal/files")

    @Test
    fun designsOfAProductAreListedAndDownloaded() {
        DlpPortalServer.start(files).use { portal ->
            DLP(DLPConfig(portal.getUrl(), clientId = "7", language = "de")).use { dlp ->
                val categories = dlp.designCategories(DLP.DesignCategoriesRequest("PCAL30x40")).flatten()
                assertEquals(listOf(10, 11, 20), categories.map { it.id })
                assertEquals(listOf(1, 3, 0), categories.map { it.numberOfElements })

                // Category 11 reported three elements above, and exactly three designs come back.
                val designs = dlp.designs(DLP.DesignsRequest("PCAL30x40", 11))
                assertEquals(listOf(1002, 1003, 1004), designs.map { it.designElementId })
                assertEquals("487-PCAL30x40-SF", dlp.design(DLP.DesignRequest(1002)).productionId)
                assertEquals(listOf("MONTHS_12"), designs.first().getFeatures())

                val download = ByteArrayOutputStream()
                dlp.design(DLP.DesignDownloadRequest(1002), download)
                assertArrayEquals(File(files, "downloads/designs/1002.zip").readBytes(), download.toByteArray())

                assertEquals(2, dlp.fontFamilies().size)
                // Looking up the family named Caveat gives the same value as the second entry of
                // the list.
                assertEquals(dlp.fontFamilies()[1], dlp.fontFamily(DLP.FontFamilyRequest("Caveat")))
                // A category of another product, or an unknown design, fails with the portal's 404.
                assertThrows(ClientRequestException::class.java) { dlp.designs(DLP.DesignsRequest("CAL35", 11)) }
                assertThrows(ClientRequestException::class.java) { dlp.design(DLP.DesignRequest(9999)) }
            }
        }
    }
}
