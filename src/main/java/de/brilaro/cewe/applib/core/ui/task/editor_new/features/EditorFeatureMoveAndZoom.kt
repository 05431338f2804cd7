/*
 * Turns the engine's drag and pinch gestures into image moves and zooms while the feature is
 * active. The listener is registered once in init; activate and deactivate only flip mIsActive,
 * which each callback checks before touching the engine.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new.features

import android.content.Context
import android.view.MotionEvent
import android.view.View
import de.brilaro.cewe.applib.core.ui.task.editor_new.EditorEngine
import de.brilaro.cewe.applib.core.ui.task.editor_new.EditorGestureDetector
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class EditorFeatureMoveAndZoom : IEditorFeature {

    private var mIsActive = AtomicBoolean(false)

    /**
     * Kept as a field because the engine receives only a WeakReference; this strong reference
     * keeps the listener reachable for as long as the feature is.
     */
    private lateinit var mGestureListener: EditorGestureDetector.EditorGestureListener

    override fun init(editingEngine: EditorEngine, context: Context) {
        // Gesture manager
        mGestureListener = object : EditorGestureDetector.EditorGestureListener {
            override fun onStart(motionEvent: MotionEvent) {

            }

            override fun onDrag(deltaX: Float, deltaY: Float) {
                if (!mIsActive.get()) return
                editingEngine.moveImage(deltaX, deltaY)
            }

            override fun onDone() {

            }

            override fun onZoom(deltaZoom: Float, px: Float, py: Float) {
                if (!mIsActive.get()) return
                editingEngine.zoomImage(deltaZoom, px, py)
            }

            override fun onClick(motionEvent: MotionEvent) {
                // nothing to do here for now
            }

        }

        // Registered in init, not bind, so the listener stays in place across unbind and rebind.
        editingEngine.addOnEditorGestureListener(WeakReference(mGestureListener))

    }

    override fun bind(layout: View) {

    }

    override fun unbind() {

    }

    override fun activate() {
        mIsActive.set(true)
    }

    override fun deactivate() {
        mIsActive.set(false)
    }

    override fun requiredViews(): List<Int> = emptyList()
}
