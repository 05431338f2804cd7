package de.brilaro.cewe.render

import android.graphics.Color
import com.brilaro.wdg.IGraphics
import com.brilaro.wdg.UtilBitmap
import com.brilaro.wdg.filter.FilterSettings
import de.brilaro.cewe.render.model.RImage
import de.brilaro.cewe.render.renderelements.RE_ImageProduction
import de.brilaro.image_cache.ImageCache
import de.brilaro.wdg.android.AndroidBitmap
import de.brilaro.wdg.android.AndroidGraphics
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import std.datasource.DS
import std.datasource.DataSourcePool
import std.datasource.VFS
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Id
import std.datasource.abstractions.dao.Path

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageProductionTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun photoIsPlacedByItsInnerMatrix() {
        ImageCache.init(RuntimeEnvironment.getApplication())
        val g = AndroidGraphics.getInstance()
        val ds = VFS.subDataSource("pics", tmp.newFolder("pics")).get()
        val path = Path.create("red.png")
        UtilBitmap.encodeBitmap(g.createBitmap(50, 50).apply { eraseColor(Color.RED) }, ds, path, IGraphics.IImageFormat.PNG, 100)
        val id = DS.get(ds, path).get().get(DTId::class.java).get()
        // the 50 px photo doubled and moved right by 100 in a 200 x 100 object
        val photo = object : RImage {
            override fun getLeft() = 0f
            override fun getTop() = 0f
            override fun getWidth() = 200f
            override fun getHeight() = 100f
            override fun getRotation() = 0f
            override fun getFile(): Id = id
            override fun getEffects(): List<FilterSettings>? = null
            override fun getInnerImageMatrix(matrixValues: FloatArray) {
                floatArrayOf(2f, 0f, 100f, 0f, 2f, 0f, 0f, 0f, 1f).copyInto(matrixValues)
            }
        }
        val element = RE_ImageProduction(g, photo, DataSourcePool.create(ds), null)
        element.render(1f)
        val out = (element.renderBuffer as AndroidBitmap).delegate
        assertEquals(200 to 100, out.width to out.height)
        assertEquals(Color.RED, out.getPixel(150, 50))
        assertEquals(0, Color.alpha(out.getPixel(50, 50)))
    }
}
