/*
 * Renders and inspects an SVGDocument under Robolectric's native graphics mode, so Bitmap pixels
 * are really drawn. The document has a red rect on the left half, and a rect and a text of class
 * "right" whose fill and fonts come only from the external theme.css that the InputBindings stub
 * serves. applyStylesheets pulls that sheet in, and clearStyles drops it again.
 */
package de.brilaro.svg

import android.graphics.Color
import de.brilaro.bellerophonjni.api.FontChain
import de.brilaro.io_binding.NativeInput
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SVGDocumentTest {

    /**
     * 100 by 50 document: the left rect is filled red, the right one and the text carry only the
     * class.
     */
    private val svg = """<?xml version="1.0"?>
        <?xml-stylesheet href="theme.css" type="text/css"?>
        <svg xmlns="http://www.w3.org/2000/svg" width="100" height="50">
          <rect x="0" y="0" width="50" height="50" fill="#ff0000"/>
          <rect class="right" x="50" y="0" width="50" height="50"/>
          <text class="right" x="5" y="40">A</text>
        </svg>"""

    private val bindings = object : InputBindings {
        // Only "theme.css" resolves; any other href gets null. The sheet makes class "right" blue
        // with fonts "Serif Pro" then serif.
        override fun getFile(href: String): NativeInput? =
            if (href == "theme.css") NativeInput(".right { fill: #0000ff; font-family: 'Serif Pro', serif }".byteInputStream(), true) else null

        override fun getFont(properties: InputBindings.FontProperties): FontChain? = null
    }

    @Test
    fun rendersWithTheDocumentsStyleSheetScaledToTheBitmap() {
        SVGDocument(svg.byteInputStream()).use { doc ->
            assertArrayEquals(doubleArrayOf(100.0, 50.0), doc.documentSize(), 0.0)
            doc.applyStylesheets(bindings)
            // Twice the document size: pixel (20, 10) maps to (10, 5) in the left rect and (180,
            // 10) to (90, 5) in the right one.
            val bmp = doc.createBitmap(200, 100, false, bindings)
            assertEquals(200, bmp.width)
            assertEquals(Color.RED, bmp.getPixel(20, 10))
            assertEquals(Color.BLUE, bmp.getPixel(180, 10))
            doc.clearStyles()
            // without the sheet the right rect falls back to the default black fill
            assertEquals(Color.BLACK, doc.createBitmap(200, 100, false, bindings).getPixel(180, 10))
        }
    }

    @Test
    fun visitsElementsWithTheirStyle() {
        SVGDocument(svg.byteInputStream()).use { doc ->
            doc.applyStylesheets(bindings, "theme.css")
            val texts = ArrayList<SVGElement>()
            doc.visitElements { if (it.tag() == "text") texts += it }
            assertEquals(listOf("Serif Pro", "serif"), texts.single().fontFamilies())
            // Blue from the sheet, each channel given in the 0 to 1 range with full alpha.
            assertArrayEquals(floatArrayOf(0f, 0f, 1f, 1f), texts.single().fillColor(), 0f)
        }
    }
}
