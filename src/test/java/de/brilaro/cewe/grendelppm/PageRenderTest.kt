/*
 * Renders a small page through the preview widget code under Robolectric's native graphics.
 * project() writes a red PNG into a temp data source and builds a 200 x 100 single-page document:
 * an image area on the left half showing that PNG, and an HTML area with blue text on the right
 * half. It wraps the page group as a WidgetProject. One test renders the project offscreen and
 * samples pixels. The other draws it into a TextureViewWidget at twice the page size and asks
 * which areas lie under a touch point.
 */
package de.brilaro.cewe.grendelppm

import android.graphics.Color
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.os.Looper
import com.brilaro.wdg.IGraphics
import com.brilaro.wdg.UtilBitmap
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.touch.TouchedArea
import de.brilaro.cewe.grendelppm.touch.TouchedElement
import de.brilaro.cewe.grendelppm.widget.WidgetGroup
import de.brilaro.cewe.grendelppm.widget.WidgetProject
import de.brilaro.cewe.wdyppm.v1.AreaHtml
import de.brilaro.cewe.wdyppm.v1.AreaImage
import de.brilaro.cewe.wdyppm.v1.AreaType
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.Plane
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import de.brilaro.cewe.wdyppm.v1.SubGroupId
import de.brilaro.image_cache.ImageCache
import de.brilaro.wdg.android.AndroidGraphics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import std.datasource.DS
import std.datasource.DataSourcePool
import std.datasource.VFS
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Path
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageRenderTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The group id of the first single page, used both to add the group and to fetch it again for
     * the widget.
     */
    private val page = GroupId.getSinglePage(0)

    /**
     * A 200 x 100 page: a red photo on the left half, a blue text on the right half.
     */
    private fun project(): WidgetProject {
        ImageCache.init(context)
        val ds = VFS.subDataSource("pics", tmp.newFolder("pics")).get()
        val path = Path.create("red.png")
        val red = AndroidGraphics.getInstance().createBitmap(100, 100).apply { eraseColor(Color.RED) } // fills its area at the unchanged image matrix
        // The PNG has to exist before DS.get below can resolve the path to the id that the image
        // area stores.
        assertTrue(UtilBitmap.encodeBitmap(red, ds, path, IGraphics.IImageFormat.PNG, 100).isOk)

        val doc = ProjectDocument()
        doc.addGroup(page)
        // The bleed plane spans the same 200 x 100 that the offscreen render uses.
        doc.putPlane(page, PlaneType.SinglePageBleed, Plane(RectF(0f, 0f, 200f, 100f)))
        doc.addArea(page, SubGroupId.USER(), "photo", AreaType.Image).apply {
            set(RectF(0f, 0f, 100f, 100f))
            // The area refers to the photo by its DTId, resolved from the path just written.
            getAbstraction(AreaImage::class.java).image = DS.get(ds, path).get().get(DTId::class.java).get()
        }
        doc.addArea(page, SubGroupId.USER(), "text", AreaType.Html).apply {
            set(RectF(100f, 0f, 200f, 100f))
            // 60pt text makes sure a good share of the right half's pixels come out clearly blue.
            getAbstraction(AreaHtml::class.java).markup =
                "<html><body><p style='font-size: 60pt; color: #0000ff'>HH</p></body></html>"
        }
        return WidgetProject(ImageInputDecoder(DataSourcePool.create(ds)), RenderMode.preview, WidgetGroup(doc.getGroup(page)))
    }

    @Test
    fun pageWithPhotoAndTextRendersBoth() {
        val result = PreviewWidget.renderWidget(context, 200, 100, project())
        assertNull(result.renderError)
        val bmp = result.bitmap
        // (50, 50) is the centre of the left 100 x 100 photo area.
        assertEquals(Color.RED, bmp.getPixel(50, 50))
        // getPixels copies the right half into the buffer: offset 0, stride 100, starting at x =
        // 100, y = 0, a block of 100 x 100.
        val right = IntArray(100 * 100).also { bmp.getPixels(it, 0, 100, 100, 0, 100, 100) }
        // At least one pixel must be strongly blue, and none strongly red. This shows the text was
        // drawn and the photo did not spread into the text area.
        assertTrue(right.any { Color.blue(it) > 200 && Color.red(it) < 50 })
        assertTrue(right.none { Color.red(it) > 200 && Color.blue(it) < 50 })
    }

    @Test
    fun touchHitsTheAreaUnderThePoint() {
        val view = TextureViewWidget(context)
        // Gives the view a 400 x 200 surface before renderWidget, so it has a target to draw to.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 400, 200)
        view.renderWidget(project())
        var hits: List<TouchedElement>? = null
        // the view shows the page twice as large: (300, 50) lies on the text
        view.withElements(300, 50, object : TextureViewWidget.TouchCallback {
            override fun invoke(elements: List<TouchedElement>) {
                hits = elements
            }
        })
        // Moves the main looper on five times by 20 ms each, so the queued render and the touch
        // lookup can run and call back.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        // Expects exactly one hit, the text area. Each hit is cast to TouchedArea to read its
        // element id.
        assertEquals(listOf("text"), hits!!.map { (it as TouchedArea).element.id })
    }
}
