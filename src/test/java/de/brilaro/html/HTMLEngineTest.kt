/*
 * Parses small XHTML pages, builds and lays out a render tree at a given width and height, and
 * checks its bounds and the red pixels it paints into a bitmap. Wrapping is measured against the
 * height of a one-word paragraph, and alignment by where the ink lands.
 */
package de.brilaro.html

import android.graphics.Bitmap
import android.graphics.Color
import de.brilaro.wdg.android.AndroidBitmap
import de.brilaro.wdg.android.AndroidGraphics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import javax.xml.parsers.DocumentBuilderFactory

/**
 * NATIVE graphics mode makes Robolectric actually draw into bitmaps, which the pixel checks rely
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HTMLEngineTest {

    private fun engine(html: String, width: Float, height: Float) =
        HTMLEngine(AndroidGraphics.getInstance()).apply {
            buildRenderTree(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(html.byteInputStream()))
            layoutRenderTree(width, height)
        }

    // the painted red pixels of the text
    private fun ink(engine: HTMLEngine, w: Int, h: Int): List<Pair<Int, Int>> {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        engine.paintRenderTree(AndroidGraphics.getInstance().createCanvas(AndroidBitmap.wrap(bmp)))
        val out = ArrayList<Pair<Int, Int>>()
        for (x in 0 until w) for (y in 0 until h) {
            val c = bmp.getPixel(x, y)
            // The new bitmap is fully transparent, so only painted pixels pass the alpha test, and
            // the red test keeps the #ff0000 text.
            if (Color.alpha(c) > 128 && Color.red(c) > 128) out += x to y
        }
        return out
    }

    @Test
    fun wrapsWordsIntoLinesOfTheWidth() {
        val line = "<html><body><p style='font-size: 10pt; color: #ff0000'>one</p></body></html>"
        val text = "<html><body><p style='font-size: 10pt; color: #ff0000'>one two three four five six</p></body></html>"
        val lineHeight = engine(line, 5000f, 2000f).bounds.height()
        // At width 5000 all six words fit in one line's height.
        assertEquals(lineHeight, engine(text, 5000f, 2000f).bounds.height(), 0.01f)
        val narrow = engine(text, 150f, 2000f)
        val lines = Math.round(narrow.bounds.height() / lineHeight)
        // At width 150 the words must wrap, and the range allows for font metrics instead of
        // fixing one line count. The ink bitmap below is 400 wide, so any text past column 150
        // would be caught.
        assertTrue(lines in 3..6)
        // the words stay inside the width, and a br starts a line
        assertTrue(ink(narrow, 400, 800).all { it.first < 150 })
        val br = "<html><body><p style='font-size: 10pt'>first<br/>second</p></body></html>"
        // No colour is set here, because only the height is checked.
        assertEquals(2 * lineHeight, engine(br, 5000f, 2000f).bounds.height(), 0.01f)
    }

    @Test
    fun alignsTextInTheBox() {
        val html = "<html><body><p align='bottom-right' style='color: #ff0000; font-size: 20pt'>Hi</p></body></html>"
        val ink = ink(engine(html, 400f, 400f), 400, 400)
        // Rules out an empty ink list, on which the all check below would pass without any text.
        assertTrue(ink.size > 20)
        // The 400 by 400 box aligned bottom-right puts every red pixel right of column 250 and
        // below row 300.
        assertTrue(ink.all { it.first > 250 && it.second > 300 })
    }
}
