package de.brilaro.cewe.grendelppm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import de.brilaro.cewe.grendelppm.context.BuildContextWidgetTree
import de.brilaro.cewe.grendelppm.context.bindings.DeferredInputBindings
import de.brilaro.cewe.grendelppm.context.decoder.DelegateInputDecoder

/**
 * Drives the view's frames while its surface exists: every frame time the posted jobs run, then the
 * view's frame callback builds, renders and swaps the tree; the frame is drawn onto the surface.
 */
internal class Renderer(private val view: TextureViewWidget, private val context: Context) :
    TextureView.SurfaceTextureListener, Runnable {

    private var tree: BuildContextWidgetTree? = null
    private val handler = Handler(Looper.getMainLooper())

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
        handler.post(this)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        tree?.setSize(width, height)
        view.refreshRenderState()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        handler.removeCallbacks(this)
        view.buildContextWidgetTree = null
        tree?.delete()
        tree = null
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun run() {
        view.runJobs()
        view.callback?.run()
        if (tree != null) {
            handler.postDelayed(this, FRAME_MILLIS)
        }
    }

    private companion object {
        const val FRAME_MILLIS = 16L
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
