/*
 * Writes a 200 by 100 red PNG into a data source over a temporary folder and checks UtilBitmap and
 * AndroidGraphics against it. It checks the size read from the file, a thumbnail fitted into 50 by
 * 50, and a decode scaled to cover 100 by 100. It also checks that an id without a file gives an
 * error.
 */
package com.brilaro.wdg

import android.graphics.Color
import de.brilaro.image_cache.ImageCache
import de.brilaro.wdg.android.AndroidBitmap
import de.brilaro.wdg.android.AndroidGraphics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import std.datasource.DS
import std.datasource.VFS
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Path

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UtilBitmapTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun imagesOfADataSourceAsThumbnailsAndSizes() {
        ImageCache.init(RuntimeEnvironment.getApplication())
        val g = AndroidGraphics.getInstance()
        val ds = VFS.subDataSource("pics", tmp.newFolder("pics")).get()
        val path = Path.create("a.png")
        val src = g.createBitmap(200, 100).apply { eraseColor(Color.RED) }
        assertTrue(UtilBitmap.encodeBitmap(src, ds, path, IGraphics.IImageFormat.PNG, 100).isOk)
        val id = DS.get(ds, path).get().get(DTId::class.java).get()

        assertEquals(Dimension(200, 100), UtilBitmap.getRotatedDimension(g, ds, id, null, true).get())
        val thumb = g.meetImage(ds, id, 50, 50) as AndroidBitmap
        // Fitting 200 by 100 into 50 by 50 keeps the 2:1 ratio. The width limits the scale, 200 /
        // 4 = 50, so the height is 100 / 4 = 25.
        assertEquals(50 to 25, thumb.width to thumb.height)
        assertEquals(Color.RED, thumb.delegate.getPixel(10, 10))
        // Covering 100 by 100 with a 2:1 image needs the height to reach 100, which is already the
        // full size of 200 by 100.
        val decoded = UtilBitmap.decodeBitmap(g, ds, id, Scale.scaleToFitOutside(100, 100)).get()
        assertEquals(200 to 100, decoded.width to decoded.height)
        // an id without data gives the data source's error
        val missing = DS.get(ds, path).get().get(DTId::class.java).get().toString().replace("a.png", "b.png")
        assertTrue(UtilBitmap.decodeInfo(g, ds, std.datasource.abstractions.dao.Id.parse(missing).get()).hasErr())
    }
}
