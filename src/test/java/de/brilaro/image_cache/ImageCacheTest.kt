/*
 * Feeds the image cache from an accessor that counts its opens and always returns the same 200 by
 * 100 PNG. The test checks the size and pixels of a fitted image and of two cropped ones, then
 * shows that a repeat comes from the cache and that a purge removes it.
 */
package de.brilaro.image_cache

import android.graphics.Bitmap
import android.graphics.Color
import org.robolectric.RuntimeEnvironment
import de.brilaro.android_native.vut_jni.vec2i
import de.brilaro.io_binding.NativeInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageCacheTest {

    // 200x100: left quarter red, the rest green
    private val png: ByteArray = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).run {
        for (x in 0 until 200) for (y in 0 until 100) setPixel(x, y, if (x < 50) Color.RED else Color.GREEN)
        ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * Counts accessor opens, which shows when an image was decoded instead of taken from the
     * cache.
     */
    private var opened = 0

    private val accessor = object : ImageCache.DataAccessor {
        override fun open(path: String, desiredSize: Int, desiredSize2: Int): NativeInput {
            opened++
            return NativeInput(ByteArrayInputStream(png))
        }
        override fun originalSize(path: String) = vec2i(200, 100)
        override fun timestamp(path: String) = 1L
        override fun cacheOriginal(path: String) = false
    }

    @Test
    fun meetFitsInsideAndSliceCoversFromTheCache() {
        ImageCache.init(RuntimeEnvironment.getApplication())
        val meet = ImageCache.meetImage(accessor, "a.png", 50, 50, 0)
        // Fitting 200 by 100 inside 50 by 50 scales by 0.25, giving 50 by 25.
        assertEquals(50 to 25, meet.width to meet.height)
        // Covering 50 by 50 scales by 0.5 to 100 by 50, so the height fits exactly and only the
        // gravity that differs between the two slices, START or END, chooses which 50 columns
        // remain.
        val start = ImageCache.sliceImage(accessor, "a.png", 50, 50, ImageCache.SliceGravity.MID, ImageCache.SliceGravity.START, 0)
        assertEquals(50 to 50, start.width to start.height)
        // With START the kept columns 0 to 49 come from source columns 0 to 99, and column 10 maps
        // to source column 20, inside the red quarter.
        assertEquals(Color.RED, start.getPixel(10, 25))
        val end = ImageCache.sliceImage(accessor, "a.png", 50, 50, ImageCache.SliceGravity.MID, ImageCache.SliceGravity.END, 0)
        // END keeps source columns 100 to 199, all of them green.
        assertEquals(Color.GREEN, end.getPixel(10, 25))
        // a second meet comes from the cache, without the accessor; after a purge it cannot
        assertEquals(3, opened)
        // Three opens so far, one for each meet or slice call; this meet passes a null accessor,
        // so its 25-pixel height came from the cache.
        assertEquals(25, ImageCache.meetImage(null, "a.png", 50, 50, 0).height)
        ImageCache.purge("a.png", 0)
        // Once a.png is purged, nothing is cached and there is no accessor, so the result is null.
        assertEquals(null, ImageCache.meetImage(null, "a.png", 50, 50, 0))
    }
}
