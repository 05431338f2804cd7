package de.brilaro.cewe.grendelppm.context

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import de.brilaro.cewe.grendelppm.context.bindings.ContextInputBindingsWithErrorCache
import de.brilaro.cewe.grendelppm.context.bindings.DeferredInputBindings
import de.brilaro.cewe.grendelppm.context.bindings.LoadingState
import de.brilaro.cewe.grendelppm.context.bindings.cache.RenderError
import de.brilaro.cewe.grendelppm.context.decoder.DelegateInputDecoder
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeAutoRebuild
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeRootElement
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeTouchable
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResource
import de.brilaro.cewe.grendelppm.widget.tree.WidgetTreeViewPort
import de.brilaro.grendel.Context
import de.brilaro.grendel.SceneRenderer
import de.brilaro.grendel.xml.Matrix
import kotlin.math.max

/**
 * The root of a built scene: its scene context and root element, the bindings loading its inputs
 * through [decoder] (which hands each id to its resource's decoder), the touches to hit test, and the frame it is drawn into.
 * [onSwap] gets each finished frame.
 */
class BuildContextWidgetTree(
    override val grendelContext: Context,
    private val decoder: DelegateInputDecoder,
    private val bindings: ContextInputBindingsWithErrorCache,
    override val requestRebuild: (() -> Unit)?,
    private val onSwap: (Bitmap) -> Unit,
) : BuildScopeTouchable(), BuildContext, BuildScopeRootElement, BuildScopeAutoRebuild {

    override val parent: BuildContext? = null

    override val rootElement = Matrix(grendelContext)

    @Volatile
    private var attached = true

    var width = 1
    var height = 1

    private var frame: Bitmap? = null

    init {
        bindings.bindTo(grendelContext)
    }

    fun isAttached(): Boolean = attached

    fun setSize(width: Int, height: Int) {
        this.width = max(1, width)
        this.height = max(1, height)
    }

    override fun makeAvailable(resource: WidgetStateResource): LoadingState {
        decoder.register(resource)
        return if (bindings is DeferredInputBindings) {
            bindings.makeAvailable(resource)
        } else {
            // immediate bindings decode while drawing
            LoadingState.Success
        }
    }

    /**
     * Draws the scene of the viewport into the next frame.
     */
    fun render(viewPort: WidgetTreeViewPort) {
        val bmp = frame?.takeIf { it.width == width && it.height == height }
            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { frame = it }
        bmp.eraseColor(Color.TRANSPARENT)
        SceneRenderer.draw(Canvas(bmp), rootElement, bindings)
    }

    /**
     * Shows the frame just rendered; inputs not used in it are given up.
     */
    fun swap() {
        frame?.let(onSwap)
        (bindings as? DeferredInputBindings)?.expireCache()
    }

    fun resetRenderError() = bindings.resetRenderError()

    fun getRenderError(): RenderError? = bindings.renderError

    fun delete() {
        attached = false
        bindings.delete()
    }
}
