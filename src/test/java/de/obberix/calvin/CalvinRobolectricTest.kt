/*
 * Starts Calvin in Robolectric. It checks event naming through a local Nominatim server with a
 * fallback to the bundled database, cancellation while a naming request hangs, and the vision data
 * store's insert, find and delete. The server URL reaches Calvin through the system property
 * calvin.nominatim.url, which is cleared after each test. Each Calvin and server is closed by use
 * when its block ends.
 */
package de.obberix.calvin

import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import de.obberix.calvin.data.AestheticsAttributes
import de.obberix.calvin.data.ConvenienceClassification
import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.Event
import de.obberix.calvin.data.Face
import de.obberix.calvin.data.Label
import de.obberix.calvin.data.MobileNetFeaturePrint
import de.obberix.calvin.data.Moment
import de.obberix.calvin.data.Rect
import de.obberix.calvin.data.VisionAttributes
import de.obberix.calvin.naming.EventNamingSource
import de.obberix.calvin.naming.geocoder.ReverseGeocoderLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import nominatim.NominatimServer
import org.junit.After
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalvinRobolectricTest {
    /**
     * A fixed start time keeps the photo timestamps the same on every run.
     */
    private val start = 1_700_000_000_000L
    private val munich = Coordinate(48.1372, 11.5755)

    private fun calvin(language: ReverseGeocoderLanguage = ReverseGeocoderLanguage.DE) =
        Calvin(RuntimeEnvironment.getApplication(), language)

    /**
     * One moment of five photos a minute apart, all at the given coordinate or all without one.
     */
    private fun event(coordinate: Coordinate?) =
        Event.from(listOf(Moment.from((0 until 5).map { photo("n$it", start + it * MINUTE, coordinate) })))

    @After
    fun clearSetting() {
        // Clearing the property stops one test's server URL from leaking into the next.
        System.clearProperty("calvin.nominatim.url")
    }

    @Test
    fun eventsAreNamedByNominatimElseByTheWorldDatabase() = runBlocking {
        NominatimServer.start().use { server ->
            System.setProperty("calvin.nominatim.url", server.getUrl())
            calvin().use { calvin ->
                val result = calvin.eventNaming.name(event(munich), null)
                // Munich is known to the local server, so the name comes from REMOTE with no
                // fallback.
                assertEquals("München", result.result)
                assertEquals(EventNamingSource.REMOTE, result.source)
                assertEquals(false, result.fallback)
                // Places the server does not know are named offline, marked as fallback.
                val amsterdam = calvin.eventNaming.name(event(Coordinate(52.3702, 4.8952)), null)
                assertEquals("Amsterdam", amsterdam.result)
                assertEquals(EventNamingSource.LOCAL, amsterdam.source)
                assertEquals(true, amsterdam.fallback)
            }
        }
        // Without a reachable server the bundled database names the event in the asked language.
        System.setProperty("calvin.nominatim.url", NominatimServer.start().use { it.getUrl() })
        // The URL points to a server that is already closed, so naming falls back to the bundled
        // database in Italian.
        calvin(ReverseGeocoderLanguage.IT).use { calvin ->
            val result = calvin.eventNaming.name(event(munich), null)
            assertEquals("Monaco di Baviera", result.result)
            assertEquals(EventNamingSource.LOCAL, result.source)
            // An event without coordinates cannot be named by either source.
            assertEquals(EventNamingSource.NONE, calvin.eventNaming.name(event(null), null).source)
        }
    }

    @Test
    fun namingStopsWhenCancelledWhileNominatimIsAsked() = runBlocking {
        // A server that takes the connection but never answers keeps the request in flight.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            System.setProperty("calvin.nominatim.url", "http://${server.inetAddress.hostAddress}:${server.localPort}")
            // The socket takes the connection but never accepts it or answers, so the request
            // stays in flight.
            calvin().use { calvin ->
                var named = false
                // Dispatchers.IO keeps the blocking request off runBlocking's thread, so the delay
                // and the cancel can run.
                val job = launch(Dispatchers.IO) {
                    calvin.eventNaming.name(event(munich), null)
                    named = true
                }
                delay(1000)
                // cancelAndJoin waits for the job to end; if name ignored the cancel, the join
                // would hang on the silent server.
                job.cancelAndJoin()
                // named stays false only if name ended by cancellation rather than returning.
                assertFalse(named)
            }
        }
    }

    @Test
    fun evaluatedAttributesAreStoredFoundAndDeleted() = runBlocking {
        calvin().use { calvin ->
            val store = calvin.visionDataStore
            val item = photo("evaluated", start)
            val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
            // The evaluator is closed after one pass; its score and feature print feed the stored
            // attributes.
            val evaluated = calvin.visionEvaluator.use { it.process(bitmap) }
            val face = Face(Rect(0.1f, 0.2f, 0.3f, 0.4f), 0.9f, 0.8f, 0.7f, 5f, 0.6f, 0.5f, 0.4f)
            val attributes = VisionAttributes(
                aestheticsScore = evaluated.aestheticsScore,
                aestheticsAttributes = AestheticsAttributes(0.1f, -0.2f, 0.3f, 0.4f, -0.5f, 0.6f),
                convenienceClassification = ConvenienceClassification(0.2f),
                featurePrint = evaluated.featurePrint,
                faces = listOf(face),
                labels = listOf(Label("Beach", 0.8f)),
            )

            store.insert(item.id, attributes)
            // The !! fails the test if the inserted record is not found by the item id.
            val found = store.find(item.id)!!

            assertEquals(1280, (found.featurePrint as MobileNetFeaturePrint).feature.size)
            assertEquals(evaluated.featurePrint, found.featurePrint)
            assertEquals(attributes.aestheticsScore, found.aestheticsScore)
            assertEquals(attributes.aestheticsAttributes, found.aestheticsAttributes)
            assertEquals(attributes.convenienceClassification, found.convenienceClassification)
            // Faces are compared only by bounding box and capture quality, and labels below by
            // text and confidence.
            assertEquals(listOf(face.boundingBox to face.captureQuality), found.faces!!.map { it.boundingBox to it.captureQuality })
            assertEquals(listOf("Beach" to 0.8f), found.labels!!.map { it.label to it.confidence })
            // After deleteAll, the same id finds nothing.
            store.deleteAll()
            assertNull(store.find(item.id))
        }
    }
}
