/*
 * Runs the design portal client against a local stub server that serves stubs/dlpportal/files,
 * then again after that server is closed. The test checks that the design list and a design
 * download come through DLPImpl, and that a later lookup of a listed design is answered from the
 * same disk cache folder.
 */
package de.brilaro.cewe.resources.dlp

import de.brilaro.ds.onlineassets.CWClient
import dlpportal.DlpPortalServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DLPImplTest {
    private val files = File("stubs/dlpportal/files")

    @Test
    fun designsAreDownloadedAndKeptInTheCache() {
        val cacheDir = Files.createTempDirectory("dlp").toFile()
        val client = CWClient(7, 2014003, "de", 0, null)
        // use closes the stub server when the block ends, so the last lookup runs with no server.
        DlpPortalServer.start(files).use { portal ->
            client.setAlternateAPILink(portal.getUrl())
            val dlp = DLPImpl(client, DLPCache(cacheDir))
            val designs = dlp.getAllDesigns(DLCManager.DLP.GetAllDesigns("PCAL30x40"))
            assertEquals(listOf(1001, 1002, 1003, 1004), designs.map { it.designElementId })

            val download = ByteArrayOutputStream()
            dlp.getDesign(DLCManager.DLP.DownloadDesign(1002), download)
            // The downloaded bytes must equal the zip file that the stub serves for design 1002.
            assertArrayEquals(File(files, "downloads/designs/1002.zip").readBytes(), download.toByteArray())
        }
        // The portal is gone: each design listed before is answered from the cache.
        val offline = DLPImpl(client, DLPCache(cacheDir))
        // A new DLPImpl on the same cache folder still finds design 1002 and its production id.
        assertEquals("487-PCAL30x40-SF", offline.getDesign(DLCManager.DLP.GetDesign(1002)).productionId)
    }
}
