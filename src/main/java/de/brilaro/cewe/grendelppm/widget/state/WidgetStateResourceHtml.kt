/*
 * Renders an HTML text area into a bitmap for the widget state. build locks the Area and the
 * AreaHtml, makes a revision string from the markup hash and the area size, and on a change builds
 * an HtmlResourceDecoder. That decoder works on the area taken from ProjectDocument.createCopy of
 * the parent document. It reports a fixed 10000 x 10000 origin size and draws the markup scaled to
 * the requested size. build must run before revision or decoder are read, since both are lateinit.
 */
package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedImage
import de.brilaro.cewe.grendelppm.context.decoder.model.DecodedSize
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderException
import de.brilaro.cewe.grendelppm.util.scaleOfFitInside
import de.brilaro.cewe.wdyppm.v1.Area
import de.brilaro.cewe.wdyppm.v1.AreaHtml
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import de.brilaro.core.concurrent.Interrupt

open class WidgetStateResourceHtml(private val areaHtml: AreaHtml) : WidgetStateResource {
    override lateinit var revision: Any

    override var id: String = "${areaHtml.area.id}$ID_SUFFIX"

    override lateinit var decoder: HtmlResourceDecoder

    override fun build(buildContext: BuildContext) {
        // filterNotNull drops a null Area or AreaHtml, and the number left decides how many locks
        // are taken below.
        val monitors = listOf(areaHtml.area, areaHtml).filterNotNull()
        if (monitors.isEmpty()) {
            // sth. went wrong with a Area and AreaHtml -> no synchronization possible -> just spam create
            checkAndSet()
        } else if (monitors.size == 1) {
            synchronized(monitors.first()) {
                checkAndSet()
            }
        } else {
            // With both present, the Area is always locked before the AreaHtml.
            synchronized(monitors.elementAt(0)) {
                synchronized(monitors.elementAt(1)) {
                    checkAndSet()
                }
            }
        }
    }

    private fun checkAndSet() {
        val width = areaHtml.area.width
        val height = areaHtml.area.height
        // A markup hash of 42 in a 100 x 50 area gives "42,100.0,50.0", so a markup or size change
        // triggers a new decoder.
        revision = "${areaHtml.markup.hashCode()},$width,$height"
        if (!this::decoder.isInitialized || decoder.revision != revision) {
            decoder = HtmlResourceDecoder(ProjectDocument.createCopy(areaHtml.area.parentDocument).getArea(areaHtml.area.id), width, height, revision)
        }
    }

    class HtmlResourceDecoder(
        copiedArea: Area,
        private val areaWidth: Float,
        private val areaHeight: Float,
        val revision: Any
    ) : InputDecoder {

        /**
         * The editor is created once per decoder from the copied area's AreaHtml, so later markup
         * edits need a new decoder through a revision change.
         */
        private val editor = HtmlTextEditorPPM.editHTML(copiedArea.getAbstraction(AreaHtml::class.java))

        override fun decodeSize(id: String): DecodedSize {
            // The id is ignored; every HTML area reports the same fixed origin size.
            return defaultOriginSize
        }

        @Throws(InterruptedException::class, InputDecoderException::class)
        override fun decodeImage(id: String, width: Int, height: Int): DecodedImage {
            try {
                // The scale comes from scaleOfFitInside, applied to the area size and the
                // requested pixel size.
                val scaleFactor = scaleOfFitInside(areaWidth, areaHeight, width, height)
                // The reported original size is always the fixed origin, whatever width and height
                // were asked for.
                return DecodedImage(
                    defaultOriginSize.originalWidth,
                    defaultOriginSize.originalHeight,
                    editor.createBitmap(areaWidth, areaHeight, scaleFactor.toFloat())
                )
            } catch (t: Throwable) {
                // Interrupt.rethrow sees the failure before it is wrapped with the area size,
                // target size and editor text.
                Interrupt.rethrow(t)
                throw InputDecoderException(
                    "Failed to decode Html area $id ($areaWidth x $areaHeight) in $width x $height and text ${editor.text}",
                    t
                )
            }
        }
    }

    companion object {
        const val ID_SUFFIX = "_html"
        private val defaultOriginSize = DecodedSize(10000, 10000)
    }
}
