/*
 * Hosts a widget tree on a texture view and rebuilds, renders and swaps it in the view's callback
 * whenever the volatile needsRebuild flag is set. Layout, activity resume, render error resets,
 * zoom and touch jobs all raise that flag, and the result of each build decides whether another
 * pass follows. Touches are wrapped as authentic events and posted as AuthenticTouchEventJob, and
 * withElements queues synthetic ones for a point. Queued events are dispatched after render and
 * swap, using the touched elements recorded by the nearest touchable scope, and that per-pass
 * touch data is then cleared.
 */
package de.brilaro.cewe.grendelppm

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.BuildContextWidgetTree
import de.brilaro.cewe.grendelppm.context.bindings.cache.RenderError
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeTouchable
import de.brilaro.cewe.grendelppm.touch.TouchEvent
import de.brilaro.cewe.grendelppm.touch.TouchEventAuthentic
import de.brilaro.cewe.grendelppm.touch.TouchEventSynthetic
import de.brilaro.cewe.grendelppm.touch.TouchPoint
import de.brilaro.cewe.grendelppm.touch.TouchedElement
import de.brilaro.cewe.grendelppm.util.FpsCounter
import de.brilaro.cewe.grendelppm.util.consumeAll
import de.brilaro.cewe.grendelppm.widget.WidgetWithBounds
import de.brilaro.cewe.grendelppm.widget.tree.WidgetTreeViewPort
import de.brilaro.grendel.ExtendedTextureView
import java.util.LinkedList
import java.util.Queue

class TextureViewWidget : ExtendedTextureView {


    private var widgetTreeViewPort: WidgetTreeViewPort? = null
    /**
     * Filled by AuthenticTouchEventJob and withElements, and drained by dispatchTouchEvents only
     * at the end of a pass that actually renders.
     */
    internal val touchEvents: Queue<TouchEvent> = LinkedList()
    private val touchListeners: MutableList<TouchListener> = ArrayList()
    @Volatile
    internal var buildContextWidgetTree: BuildContextWidgetTree? = null
    var drawTouchableRectBorders = false


    @Volatile
    internal var needsRebuild: Boolean = true

    internal val buildCounter = FpsCounter("build")
    internal val renderCounter = FpsCounter("render")
    internal val swapCounter = FpsCounter("swap")


    private val decoderErrorListeners: MutableList<((String, Throwable) -> Unit)> = ArrayList()

    @Synchronized
    fun addDecoderErrorListener(listener: ((String, Throwable) -> Unit)) {
        // The contains check keeps a listener from being registered twice.
        if (!decoderErrorListeners.contains(listener)) {
            decoderErrorListeners.add(listener)
        }
    }

    @Synchronized
    fun removeDecoderErrorListener(listener: ((String, Throwable) -> Unit)) {
        if (decoderErrorListeners.contains(listener)) {
            decoderErrorListeners.remove(listener)
        }
    }


    internal fun handleDecoderError(id: String, decoderError: Throwable) {
        // Listeners are copied under the lock and then called without holding it, so a listener
        // may add or remove listeners while being notified.
        val local = synchronized(this) {
            decoderErrorListeners.toList()
        }
        for (listener in local) {
            listener(id, decoderError)
        }
    }

    fun resetRenderError() {
        buildContextWidgetTree?.resetRenderError()
        // The rebuild is requested even when there is no tree.
        refreshRenderState()
    }

    fun getRenderError(): RenderError? {
        return buildContextWidgetTree?.getRenderError()
    }

    val lifecycleListener = object : Application.ActivityLifecycleCallbacks {

        override fun onActivityResumed(activity: Activity) {
            // Returning to the activity forces a rebuild and a redraw.
            this@TextureViewWidget.refreshRenderState()
            invalidate()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

    }

    init {
        this.isOpaque = false
        surfaceTextureListener = Renderer(this, context)

        callback = Runnable {
            if (!needsRebuild) {
                return@Runnable
            }

            // only a tree that is still attached gets rendered
            val tmpTree = buildContextWidgetTree?.takeIf { it.isAttached() }

            val viewPort = widgetTreeViewPort

            // If the viewport or tree is missing, the flag stays true and the next callback tries
            // again.
            if (viewPort != null && tmpTree != null) {
                // Throws if neither the tree nor any of its parents is a BuildScopeTouchable.
                val bscope = requireNotNull(findTouchableScope(tmpTree))
                bscope.drawTouchableRectBorders = drawTouchableRectBorders

                viewPort.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

                // A false result from build stops further passes until something raises the flag
                // again.
                buildCounter.sample { needsRebuild = viewPort.build(tmpTree) }

                renderCounter.sample { tmpTree.render(viewPort) }
                swapCounter.sample { tmpTree.swap() }
                val handler = requireNotNull(findTouchableScope(tmpTree))
                // Dispatch comes after render and swap so that touchedElements reflects this pass;
                // clearing afterwards keeps stale hits out of the next pass.
                dispatchTouchEvents(handler)
                handler.touchedElements.clear()
                handler.touchPoints.clear()
            }
        }

        setOnTouchListener { _, motionEvent ->
            val touchEvent = TouchEventAuthentic(motionEvent, touchListeners)
            // Returning true consumes every motion event.
            postJob(AuthenticTouchEventJob(this, touchEvent))
            true
        }

    }


    private fun dispatchTouchEvents(buildScopeTouchable: BuildScopeTouchable) {
        touchEvents.consumeAll {
            // An event whose point was never recorded gets an empty list, for example one that was
            // queued while the tree was null.
            val elements = buildScopeTouchable.touchedElements[it.touchPoint]
            it.dispatch(elements ?: emptyList())
        }
    }

    /**
     * Walks up from [context] through its parents to the nearest [BuildScopeTouchable], or null if there is none.
     */
    internal fun findTouchableScope(context: BuildContext): BuildScopeTouchable? {
        // The search starts at the context itself, so a touchable context is returned directly.
        var current: BuildContext? = context
        while (current != null) {
            if (current is BuildScopeTouchable) {
                return current
            }
            current = current.parent
        }
        return null
    }


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    )

    /**
     * Set the given [widget] for the current views scope.
     */
    fun renderWidget(widget: WidgetWithBounds) {
        postJob {
            // The viewport is replaced inside a posted job, and the rebuild is requested with a
            // second posted job.
            widgetTreeViewPort = WidgetTreeViewPort(widget)
        }
        refreshRenderState()

    }

    fun zoomInOn(targetArea: RectF?) {
        // Does nothing before a widget has been rendered; the zoom target is assigned directly,
        // not through postJob.
        widgetTreeViewPort?.let {
            it.zoomTarget = targetArea
            refreshRenderState()
        }
    }

    fun refreshRenderState() {
        postJob {
            needsRebuild = true
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        super.onLayout(changed, l, t, r, b)
        // Padding is re-read in the callback, so a rebuild after each layout picks up changes.
        refreshRenderState()
    }

    fun getScaledRootMatrix(): Matrix? {
        return widgetTreeViewPort?.scaledRootMatrix
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            // Assumes the application context is an Application; callbacks are registered on
            // attach and removed on detach.
            context.applicationContext.let { appCtx ->
                (appCtx as Application).registerActivityLifecycleCallbacks(lifecycleListener)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (!isInEditMode) {
            context.applicationContext.let { appCtx ->
                (appCtx as Application).unregisterActivityLifecycleCallbacks(lifecycleListener)
            }
        }
    }

    fun addTouchListener(touchListener: TouchListener) {
        // Unlike decoder listeners, duplicates are not rejected; this list is handed to each
        // TouchEventAuthentic.
        touchListeners.add(touchListener)
    }

    fun withElements(x: Number, y: Number, callback: TouchCallback) {
        // Lets a caller ask which elements lie at (x, y) without a real touch; the callback runs
        // once the event is dispatched after a render pass.
        val event = TouchEventSynthetic(TouchPoint(x, y), callback)

        postJob {
            // These are the same steps as the queued path in AuthenticTouchEventJob.
            touchEvents.add(event)
            val tmpContext = buildContextWidgetTree
            if (tmpContext != null) {
                val handler = requireNotNull(findTouchableScope(tmpContext))
                handler.touchPoints?.add(event.touchPoint)
            }
            needsRebuild = true
        }
    }

    interface TouchCallback {
        fun invoke(elements: List<TouchedElement>)
    }

    interface TouchListener {
        fun isSelective(motionEvent: MotionEvent): Boolean
        fun onTouch(event: MotionEvent, wasSelective: Boolean, elements: List<TouchedElement> = emptyList())
    }
}
