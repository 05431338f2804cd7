package de.brilaro.cewe.grendelppm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.view.Choreographer
import android.view.TextureView
import de.brilaro.cewe.grendelppm.context.BuildContextWidgetTree
import de.brilaro.cewe.grendelppm.context.bindings.DeferredInputBindings
import de.brilaro.cewe.grendelppm.context.decoder.DelegateInputDecoder

/**
 * Drives the view's frames while its surface exists: on each vsync the posted jobs run, then the
 * view's frame callback builds, renders and swaps the tree; the frame is drawn onto the surface.
 */
internal class Renderer(private val view: TextureViewWidget, private val context: Context) :
    TextureView.SurfaceTextureListener, Choreographer.FrameCallback {

    private var tree: BuildContextWidgetTree? = null

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val decoder = DelegateInputDecoder()
        val bindings = DeferredInputBindings(
            decoder,
            { view.refreshRenderState() },
            { id, t -> view.handleDecoderError(id, t) }
        )
        val t = BuildContextWidgetTree(de.brilaro.grendel.Context(), decoder, bindings, { view.refreshRenderState() }, ::show)
        t.setSize(width, height)
        tree = t
        view.buildContextWidgetTree = t
        view.refreshRenderState()
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        tree?.setSize(width, height)
        view.refreshRenderState()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Choreographer.getInstance().removeFrameCallback(this)
        view.buildContextWidgetTree = null
        tree?.delete()
        tree = null
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun doFrame(frameTimeNanos: Long) {
        view.runJobs()
        view.callback?.run()
        if (tree != null) {
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private fun show(frame: Bitmap) {
        val canvas = view.lockCanvas() ?: return
        try {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            canvas.drawBitmap(frame, 0f, 0f, null)
        } finally {
            view.unlockCanvasAndPost(canvas)
        }
    }
}
