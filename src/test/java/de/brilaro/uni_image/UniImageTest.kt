/*
 * Exercises the UniImage view under Robolectric with native graphics: loading a PNG over http from
 * a local HttpServer, not showing a late http result once a file URI has replaced it, and drawing
 * a drawable set after setLoading. Results reach the listener through the main Looper, which
 * Robolectric keeps paused, so the tests repeatedly idle it and sleep until the listener fires or
 * a deadline passes. HttpCache.init runs before any http URI is set.
 */
package de.brilaro.uni_image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.app.Activity
import android.view.ViewGroup
import com.sun.net.httpserver.HttpServer
import de.brilaro.http_utils.HttpCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UniImageTest {

    /**
     * An 80 by 40 all-green PNG held in memory and served by the test servers.
     */
    private val png = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).run {
        eraseColor(Color.GREEN)
        ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun loadsTheImageOfAnHttpUri() {
        // Port 0 lets the system pick a free port; the URI then reads it back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
        server.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // as the app's activity sets it up; the view's own binding: http
        HttpCache.init(File(activity.cacheDir, "httpCache"))
        val view = UniImage(activity, null)
        var shown: Bitmap? = null
        // Null calls are ignored here so that only a delivered bitmap ends the wait.
        view.setOnBitmapListener { if (it != null) shown = it }
        // The 80 by 40 layout matches the image size.
        activity.setContentView(view, ViewGroup.LayoutParams(80, 40))
        view.setImageURI("http://127.0.0.1:${server.address.port}/a.png")
        val end = System.currentTimeMillis() + 10000
        while (shown == null && System.currentTimeMillis() < end) {
            // idleFor advances the main Looper's clock 50 ms and runs what is due; the sleep gives
            // the loading threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        server.stop(0)
        assertNotNull(shown)
        // The centre pixel of the delivered bitmap must be the PNG's green.
        assertEquals(Color.GREEN, shown!!.getPixel(shown!!.width / 2, shown!!.height / 2))
    }

    @Test
    fun aUriTheBindingCannotHandleStaysShownWhenTheEarlierImageArrives() {
        // `requested` signals that the server got the request; `answer` holds the response back
        // until the test releases it.
        val requested = CountDownLatch(1)
        val answer = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") {
            requested.countDown()
            answer.await(10, TimeUnit.SECONDS)
            it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) }
        }
        server.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HttpCache.init(File(activity.cacheDir, "httpCache"))
        val view = UniImage(activity, null)
        var shown: Bitmap? = null
        // Every call is recorded, nulls included, so `shown` ends null unless the last call
        // delivered a bitmap.
        view.setOnBitmapListener { shown = it }
        activity.setContentView(view, ViewGroup.LayoutParams(80, 40))
        view.setImageURI("http://127.0.0.1:${server.address.port}/a.png")
        val end = System.currentTimeMillis() + 10000
        while (requested.count > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // The http request reached the server before the second URI is set.
        assertTrue(requested.count == 0L)
        // while the http image is still loading, a file the binding cannot handle is shown
        val other = File(activity.cacheDir, "other.png").apply { writeBytes(png) }
        view.setImageURI(Uri.fromFile(other).toString())
        // The held http response is released only after the file URI is set, so the earlier image
        // arrives late.
        answer.countDown()
        val until = System.currentTimeMillis() + 2000
        // Runs the full two seconds, giving the late http image time to be delivered if it were.
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        server.stop(0)
        // The late http bitmap must not be the last thing delivered.
        assertNull(shown)
    }

    @Test
    fun aDrawableSetAfterTheSpinnerIsDrawn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = UniImage(activity, null)
        activity.setContentView(view, ViewGroup.LayoutParams(80, 40))
        view.setLoading()
        view.setImageDrawable(ColorDrawable(Color.GREEN))
        // Runs the pending main-thread work before drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val shot = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        // The centre pixel shows the green drawable, not the loading indicator.
        assertEquals(Color.GREEN, shot.getPixel(40, 20))
    }
}
