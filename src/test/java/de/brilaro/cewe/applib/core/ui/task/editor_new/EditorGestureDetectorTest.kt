/*
 * Feeds EditorGestureDetector hand-built MotionEvents and records its callbacks. Start, done and
 * click are added as strings to a list, drag deltas are summed into dragX and dragY, and zoom
 * factors are multiplied into zoom. JUnit makes a new instance for each test, so every test starts
 * with no events, no drag and a zoom of 1. The one-finger test drags by (60, -20) in two moves and
 * then taps with a 1 px move, expecting only a click. The two-finger test spreads two fingers from
 * 100 to 200 apart around x 150 and expects a zoom of 2 with no drag.
 */
package de.brilaro.cewe.applib.core.ui.task.editor_new

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The editor moves and zooms the photo of the selected area by these gestures: one finger drags
 * (the deltas add up to the finger's way), two fingers spreading zoom in, a tap is a click.
 */
@RunWith(RobolectricTestRunner::class)
class EditorGestureDetectorTest {

    private val events = mutableListOf<String>()
    private var dragX = 0f
    private var dragY = 0f
    /**
     * Zoom is a product of the reported factors, so it starts at 1, not 0.
     */
    private var zoom = 1f

    private val detector = EditorGestureDetector(object : EditorGestureDetector.EditorGestureListener {
        override fun onStart(motionEvent: MotionEvent) {
            events.add("start")
        }

        override fun onDrag(deltaX: Float, deltaY: Float) {
            dragX += deltaX
            dragY += deltaY
        }

        override fun onDone() {
            events.add("done")
        }

        override fun onZoom(deltaZoom: Float, px: Float, py: Float) {
            zoom *= deltaZoom
        }

        override fun onClick(motionEvent: MotionEvent) {
            events.add("click")
        }
    })

    private fun event(action: Int, vararg points: Pair<Float, Float>): MotionEvent {
        // Pointer ids follow the point order, so the second finger keeps id 1 from its down event
        // through the move, which lets the detector track it.
        val props = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second } }
        val t = SystemClock.uptimeMillis()
        // Down time and event time are both now; meta state, device, edge flags, source and flags
        // are all 0, with a precision of 1.
        return MotionEvent.obtain(t, t, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun oneFingerDragsByItsWayAndATapClicks() {
        detector.onMotionEvent(event(MotionEvent.ACTION_DOWN, 100f to 100f))
        // Each move is (30, -10) from the last position, so the two moves add up to (60, -20).
        detector.onMotionEvent(event(MotionEvent.ACTION_MOVE, 130f to 90f))
        detector.onMotionEvent(event(MotionEvent.ACTION_MOVE, 160f to 80f))
        detector.onMotionEvent(event(MotionEvent.ACTION_UP, 160f to 80f))
        // The finger moved, so the gesture ends with done and no click.
        assertEquals(listOf("start", "done"), events)
        assertEquals(60f, dragX, 0.01f)
        assertEquals(-20f, dragY, 0.01f)

        events.clear()
        detector.onMotionEvent(event(MotionEvent.ACTION_DOWN, 50f to 50f))
        // A 1 px move is still taken as a tap, so only a click is reported, with neither start nor
        // done.
        detector.onMotionEvent(event(MotionEvent.ACTION_UP, 51f to 50f))
        assertEquals(listOf("click"), events)
    }

    @Test
    fun twoFingersSpreadingZoomIn() {
        detector.onMotionEvent(event(MotionEvent.ACTION_DOWN, 100f to 100f))
        // ACTION_POINTER_DOWN with pointer index 1 in the index bits: the second finger goes down
        // at 200 while the first stays at 100.
        detector.onMotionEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to 100f, 200f to 100f))
        // The span grows from 100 to 200 while the focus stays at (150, 100), so the factor is 200
        // / 100 = 2.
        detector.onMotionEvent(event(MotionEvent.ACTION_MOVE, 50f to 100f, 250f to 100f))
        // the span doubled around the same focus
        assertEquals(2f, zoom, 0.01f)
        // The first finger moved by -50, yet no drag is expected, because the focus of the two
        // fingers did not move.
        assertEquals(0f, dragX, 0.01f)
        assertTrue(events.contains("start"))
    }
}
