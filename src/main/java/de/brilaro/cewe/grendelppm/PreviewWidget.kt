package de.brilaro.cewe.grendelppm

import android.content.Context
import android.graphics.Bitmap
import de.brilaro.cewe.grendelppm.context.BuildContextWidgetTree
import de.brilaro.cewe.grendelppm.context.bindings.ImmediateInputBindings
import de.brilaro.cewe.grendelppm.context.bindings.cache.RenderError
import de.brilaro.cewe.grendelppm.context.decoder.DelegateInputDecoder
import de.brilaro.cewe.grendelppm.widget.WidgetWithBounds
import de.brilaro.cewe.grendelppm.widget.tree.WidgetTreeViewPort

/**
 * Renders a widget once into a bitmap, off screen, decoding its inputs as they are drawn.
 */
object PreviewWidget {

    /**
     * The bitmap and the inputs that could not be decoded for it, if any.
     */
    class RenderResult @JvmOverloads constructor(val bitmap: Bitmap, val renderError: RenderError? = null)

    @JvmStatic
    fun renderWidget(context: Context, width: Int, height: Int, widget: WidgetWithBounds): RenderResult {
        val decoder = DelegateInputDecoder()
        val bindings = ImmediateInputBindings(decoder)
        var result: Bitmap? = null
        val tree = BuildContextWidgetTree(de.brilaro.grendel.Context(), decoder, bindings, null) { result = it }
        try {
            tree.setSize(width, height)
            val viewPort = WidgetTreeViewPort(widget)
            viewPort.build(tree)
            tree.render(viewPort)
            tree.swap()
            return RenderResult(requireNotNull(result), tree.getRenderError())
        } finally {
            tree.delete()
        }
    }

    /**
     * The bitmap; throws the render error when an input could not be decoded.
     */
    @JvmStatic
    @Throws(RenderError::class)
    fun renderWidgetBitmapOrThrow(context: Context, width: Int, height: Int, widget: WidgetWithBounds): Bitmap {
        val result = renderWidget(context, width, height, widget)
        result.renderError?.let { throw it }
        return result.bitmap
    }
}
