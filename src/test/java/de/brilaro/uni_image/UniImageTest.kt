package de.brilaro.uni_image

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.app.Activity
import android.view.ViewGroup
import de.brilaro.http_utils.Header
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UniImageTest {

    private val png = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).run {
        eraseColor(Color.GREEN)
        ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private val binding = object : IOBinding {
        override fun canHandle(uri: String) = uri.startsWith("test:")
        override fun adaptUriForSize(uri: String, w: Float, h: Float, vararg headers: Header): IOBinding.UriAndHeaders? = null
        override fun cachedGetImageSize(uri: String, vararg headers: Header): IntArray? = null
        override fun quickGetImageSize(uri: String, vararg headers: Header) = intArrayOf(80, 40)
        override fun readImageData(uri: String, vararg headers: Header): InputStream = ByteArrayInputStream(png)
    }

    @Test
    fun loadsTheImageOfTheUriThroughItsBinding() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = UniImage(activity, null)
        view.setIOBinding(binding)
        var shown: Bitmap? = null
        view.setOnBitmapListener { if (it != null) shown = it }
        activity.setContentView(view, ViewGroup.LayoutParams(80, 40))
        view.setImageURI("test:a")
        val end = System.currentTimeMillis() + 10000
        while (shown == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertNotNull(shown)
        assertEquals(Color.GREEN, shown!!.getPixel(shown!!.width / 2, shown!!.height / 2))
    }
}
