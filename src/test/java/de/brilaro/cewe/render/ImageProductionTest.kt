/*
 * Renders two element types with Android graphics under Robolectric's native graphics mode. The
 * first places a photo through its inner image matrix into a render buffer; the second draws HTML
 * markup through an output context onto a bitmap. Each test builds its model object by hand,
 * either an anonymous RImage or a reflection proxy, and then checks pixels of the result.
 */
package de.brilaro.cewe.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.brilaro.wdg.IGraphics
import com.brilaro.wdg.UtilBitmap
import com.brilaro.wdg.filter.FilterSettings
import de.brilaro.bellerophonjni.api.OutputContext
import de.brilaro.cewe.ppm.PPMRObject
import de.brilaro.cewe.render.model.RHTML
import de.brilaro.cewe.render.model.RImage
import de.brilaro.cewe.render.renderelements.RE_Html
import de.brilaro.cewe.render.renderelements.RE_ImageProduction
import de.brilaro.cewe.wdyppm.v1.AreaHtml
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import de.brilaro.cewe.wdyppm.v1.SubGroupId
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
import std.datasource.DataSourcePool
import std.datasource.VFS
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Id
import std.datasource.abstractions.dao.Path
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageProductionTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun photoIsPlacedByItsInnerMatrix() {
        // The image cache is set up with the application context before anything is rendered.
        ImageCache.init(RuntimeEnvironment.getApplication())
        val g = AndroidGraphics.getInstance()
        val ds = VFS.subDataSource("pics", tmp.newFolder("pics")).get()
        val path = Path.create("red.png")
        // Writes a 50 x 50 red PNG into the temporary data source; the DTId read from its entry
        // becomes the photo's file id.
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
            // Row-major 3x3 matrix: scale 2 in x and y, then move x by 100. The 50 px photo
            // becomes 100 x 100 and covers x 100 to 200, so x 150 is red and x 50 stays
            // transparent.
            override fun getInnerImageMatrix(matrixValues: FloatArray) {
                floatArrayOf(2f, 0f, 100f, 0f, 2f, 0f, 0f, 0f, 1f).copyInto(matrixValues)
            }
        }
        // The pool wraps the data source so the element can resolve the photo id. The last
        // argument is null.
        val element = RE_ImageProduction(g, photo, DataSourcePool.create(ds), null)
        element.render(1f)
        // At scale 1 the buffer has the object's size of 200 x 100.
        val out = (element.renderBuffer as AndroidBitmap).delegate
        assertEquals(200 to 100, out.width to out.height)
        assertEquals(Color.RED, out.getPixel(150, 50))
        assertEquals(0, Color.alpha(out.getPixel(50, 50)))
    }

    @Test
    fun htmlIsRenderedToAnOutput() {
        val page = GroupId.getSinglePage(0)
        val area = ProjectDocument().apply { addGroup(page) }.addArea(page, SubGroupId.USER(), "text", AreaType.Html)
        area.getAbstraction(AreaHtml::class.java).markup = "<html><body><p style='font-size: 60pt; color: #0000ff'>HH</p></body></html>"
        // a 100 x 100 text object of that area, drawn at scale 1 into a 100 x 100 px output
        val text = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RHTML::class.java, PPMRObject::class.java)) { _, m, _ ->
            if (m.name == "getArea") area else 100f
        } as RHTML
        val out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // The element gets an empty HashMap and draws at scale 1 onto a canvas backed by the
        // output bitmap.
        RE_Html(AndroidGraphics.getInstance(), text, HashMap()).render(OutputContext(Canvas(out)), 1f)
        val pixels = IntArray(100 * 100).also { out.getPixels(it, 0, 100, 0, 0, 100, 100) }
        // The bitmap starts empty, so a pixel with much blue and little red shows that the #0000ff
        // glyphs were drawn.
        assertTrue(pixels.any { Color.blue(it) > 200 && Color.red(it) < 50 })
    }
}
