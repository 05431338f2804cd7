/*
 * Encodes a 40 by 20 picture, red on the left half and blue on the right, and decodes it again
 * with the image decoder. One test checks the MIME type detected and the colours after a round
 * trip for every ImageType. The other checks a decode of only the dimensions, a half-scale decode
 * and a decode of the right-hand region.
 */
package de.brilaro.image_decoder

import android.graphics.Bitmap
import android.graphics.Color
import de.brilaro.io_binding.MemBuffer
import de.brilaro.io_binding.NativeInput
import de.brilaro.io_binding.NativeOutput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageDecoderTest {

    // left half red, right half blue
    private fun picture(): Bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 40) for (y in 0 until 20) setPixel(x, y, if (x < 20) Color.RED else Color.BLUE)
    }

    private fun encode(type: ImageDecoder.ImageType): ByteArray {
        val out = ByteArrayOutputStream()
        ImageDecoder.encode(picture(), NativeOutput(out, false), type, 95)
        return out.toByteArray()
    }

    /**
     * Red and blue must each lie within 16 of the expected value, which leaves room for JPEG's
     * lossy colours.
     */
    private fun near(expected: Int, actual: Int) =
        abs(Color.red(expected) - Color.red(actual)) < 16 && abs(Color.blue(expected) - Color.blue(actual)) < 16

    @Test
    fun pngAndJpegRoundTrip() {
        for (type in ImageDecoder.ImageType.values()) {
            val bytes = encode(type)
            // The buffer is rewound to 0 after writing, so MIME detection reads from the first
            // byte.
            val mb = MemBuffer().apply { write(bytes, bytes.size); seek(0) }
            assertEquals(type.mime, ImageDecoder.determineMimeType(NativeInput(mb)))
            val out = ImageDecoder.decode(ByteArrayInputStream(bytes), null)
            assertEquals(40, out.bitmap.width)
            // Columns 5 and 35 lie well away from the colour edge at column 20, where lossy
            // encoding blurs.
            assertTrue(type.name, near(Color.RED, out.bitmap.getPixel(5, 10)))
            assertTrue(type.name, near(Color.BLUE, out.bitmap.getPixel(35, 10)))
        }
    }

    @Test
    fun scaleRegionAndMetaOnly() {
        val bytes = encode(ImageDecoder.ImageType.PNG)
        // With onlyMeta no bitmap is built, but the original 40 by 20 size is still reported.
        val meta = ImageDecoder.decode(ByteArrayInputStream(bytes), DecoderOptions().onlyMeta(true))
        assertNull(meta.bitmap)
        assertEquals(listOf(40, 20), meta.originalDimensions.toList())
        // Scale 0.5 halves both sides, from 40 by 20 to 20 by 10.
        val half = ImageDecoder.decode(ByteArrayInputStream(bytes), DecoderOptions().scale(0.5f)).bitmap
        assertEquals(20 to 10, half.width to half.height)
        // The region starting at column 20 comes back 20 pixels wide, and its first pixel is blue,
        // from the right half.
        val right = ImageDecoder.decode(ByteArrayInputStream(bytes), DecoderOptions().roi(20, 0, 40, 20)).bitmap
        assertEquals(20, right.width)
        assertTrue(near(Color.BLUE, right.getPixel(0, 0)))
    }
}
