/*
 * Hosts a RecyclerView that shows a calendar project's pages as a grid overview, sized from the
 * view's measured space and the cover's shape. display builds a
 * CalendarOverviewRecyclerViewAdapter, sets the span lookup, signals initCondition and optionally
 * scrolls to a group. If the view has no valid layout yet, that work waits for the first layout
 * pass. Saved scroll state is restored only through initCondition, so it applies after an adapter
 * is in place. A weak reference plus delayed checks closes the adapter once the view stays
 * detached for a second.
 */
package de.brilaro.cewe.applib.calendar.ui.task.overview

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.brilaro.cewe.applib.calendar.databinding.CalendarOverviewViewBinding
import de.brilaro.cewe.applib.core.utils.UtilOrientation
import de.brilaro.cewe.calendar.ProjectDocumentCalendar
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.core.concurrent.TriggerCondition
import de.brilaro.view_utils.ViewState

import java.lang.ref.WeakReference

import std.datasource.DataSourcePool

class CalendarOverviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The binding is inflated straight into this FrameLayout, so its views exist as soon as the
     * constructor finishes.
     */
    val binding: CalendarOverviewViewBinding =
        CalendarOverviewViewBinding.inflate(LayoutInflater.from(context), this)
    val recyclerView: RecyclerView = binding.calendarOverviewRecyclerView as RecyclerView

    /**
     * The lambda hands each runnable to View.post, so work queued on this condition runs on the
     * main thread in a later message.
     */
    private val initCondition = TriggerCondition({ run -> post(run) })

    /**
     * The bundle keeps the parent state under "super" and the RecyclerView state under
     * "recyclerViewState"; onRestoreInstanceState reads both keys back.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putParcelable("recyclerViewState", ViewState.save(recyclerView))
        // The condition is reset here; display signals it again after the next adapter is set, and
        // the restore in onRestoreInstanceState is queued on it.
        initCondition.reset()
        return bundle
    }

    fun display(dsp: DataSourcePool, document: ProjectDocumentCalendar, activeGroupId: GroupId?, projectActions:CalendarOverviewRecyclerViewAdapter.ProjectActions) {
        // The adapter's size limits come from the RecyclerView's width and height, which are only
        // valid after layout; until then the work is deferred.
        if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: android.view.View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // The listener removes itself first, so the setup runs once even though layout
                    // changes keep arriving.
                    v.removeOnLayoutChangeListener(this)

                    val cover = document.getPlane(GroupId.Cover, PlaneType.SinglePageCut)
                    // A cover taller than it is wide counts as open; only then can landscape mode
                    // apply.
                    val isOpen = cover.height > cover.width

                    val isLandscapeMode =
                        UtilOrientation.isDeviceInLandscapeMode(context) && isOpen
                    val spanCount = 2
                    val widthWithoutPaddings = recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight
                    val heightWithoutPaddings = recyclerView.height - recyclerView.paddingTop - recyclerView.paddingBottom

                    val calendars = CalendarOverviewRecyclerViewAdapter(
                        context = context,
                        dsp = dsp,
                        doc = document,
                        maxWidth = if (isLandscapeMode) {
                            // Multiplying before dividing keeps precision in integer math, e.g. an
                            // inner width of 1000 gives 3000 / 8 = 375.
                            widthWithoutPaddings * 3 / 8
                        } else {
                            widthWithoutPaddings
                        },
                        maxHeight = heightWithoutPaddings,
                        projectActions = projectActions
                    )

                    // Same setup as the branch below; changes must be made in both.
                    recyclerView.adapter = calendars

                    (recyclerView.layoutManager as GridLayoutManager).spanSizeLookup =
                        object : GridLayoutManager.SpanSizeLookup() {
                            // With span count 2, landscape gives the first item a full row and
                            // every later item one column, so two fit per row. Otherwise each item
                            // takes a full row. The cast assumes the layout supplies a
                            // GridLayoutManager and throws otherwise.
                            override fun getSpanSize(position: Int): Int {
                                val isFirstElement = position == 0
                                // only the first element should have the full width
                                return if (isLandscapeMode && !isFirstElement) {
                                    1
                                } else {
                                    spanCount
                                }
                            }
                        }
                    // Signalling after the adapter is set lets a pending scroll-state restore run
                    // against real items.
                    initCondition.signal()

                    if (activeGroupId != null) {
                        // Posting lets the adapter's items reach the layout before scrolling. The
                        // LinearLayoutManager cast holds because GridLayoutManager extends it, and
                        // offset 0 puts the item at the top edge.
                        post {
                            val position = calendars.positionFor(activeGroupId)
                            (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                                position,
                                0
                            )
                        }
                    }

                    // deliberately release a reference to an non attached adapter
                    val weak: WeakReference<CalendarOverviewRecyclerViewAdapter> =
                        WeakReference(calendars)
                    // Not attached: after one second the adapter is closed if it still exists and
                    // the view is still detached.
                    if (!ViewCompat.isAttachedToWindow(this@CalendarOverviewView)) {
                        de.brilaro.android.core.concurrent.main.runDelayed(1000L) {
                            weak.get()?.takeIf { !isAttachedToWindow }?.close()
                        }
                    } else {
                        addOnAttachStateChangeListener(object :
                            OnAttachStateChangeListener {
                            // Attaching needs no action; the adapter is only closed from the
                            // detach path.
                            override fun onViewAttachedToWindow(v: View?) {

                            }

                            override fun onViewDetachedFromWindow(v: View?) {
                                // Removed only once the adapter is closed, so a later detach is
                                // still handled after a quick reattach.
                                val listener = this
                                de.brilaro.android.core.concurrent.main.runDelayed(1000L) {
                                    if (!isAttachedToWindow) {
                                        removeOnAttachStateChangeListener(listener)
                                        weak.get()?.close()
                                        weak.clear()
                                    }
                                }
                            }
                        })
                    }
                }
            })
        } else {
            // Same computation as the deferred branch, run at once because size and layout are
            // already valid.
            val cover = document.getPlane(GroupId.Cover, PlaneType.SinglePageCut)
            val isOpen = cover.height > cover.width

            val isLandscapeMode = UtilOrientation.isDeviceInLandscapeMode(context) && isOpen
            val spanCount = 2
            val widthWithoutPaddings =
                recyclerView.width - recyclerView.paddingLeft - recyclerView.paddingRight
            val heightWithoutPaddings =
                recyclerView.height - recyclerView.paddingTop - recyclerView.paddingBottom

            val calendars = CalendarOverviewRecyclerViewAdapter(
                context = context,
                dsp = dsp,
                doc = document,
                maxWidth = if (isLandscapeMode) {
                    // E.g. an inner width of 1600 gives 4800 / 8 = 600 per item in landscape.
                    widthWithoutPaddings * 3 / 8
                } else {
                    widthWithoutPaddings
                },
                maxHeight = heightWithoutPaddings,
                projectActions = projectActions
            )

            recyclerView.adapter = calendars

            (recyclerView.layoutManager as GridLayoutManager).spanSizeLookup =
                object : GridLayoutManager.SpanSizeLookup() {
                    // Two per row in landscape after the full-width first item, one per row
                    // otherwise.
                    override fun getSpanSize(position: Int): Int {
                        val isFirstElement = position == 0
                        // only the first element should have the full width
                        return if (isLandscapeMode && !isFirstElement) {
                            1
                        } else {
                            spanCount
                        }
                    }
                }
            // Releases any restore queued by onRestoreInstanceState now that the adapter is set.
            initCondition.signal()

            if (activeGroupId != null) {
                // Deferred so the adapter's items are laid out before the scroll is applied.
                post {
                    val position = calendars.positionFor(activeGroupId)
                    (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                        position,
                        0
                    )
                }
            }

            // deliberately release a reference to an non attached adapter
            val weak: WeakReference<CalendarOverviewRecyclerViewAdapter> =
                WeakReference(calendars)
            // Only the weak reference is captured, so the delayed task holds no strong reference
            // to the adapter.
            if (!ViewCompat.isAttachedToWindow(this@CalendarOverviewView)) {
                de.brilaro.android.core.concurrent.main.runDelayed(1000L) {
                    weak.get()?.takeIf { !isAttachedToWindow }?.close()
                }
            } else {
                addOnAttachStateChangeListener(object :
                    OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View?) {

                    }

                    // The one-second delay means a quick detach and reattach closes nothing and
                    // keeps this listener for the next detach.
                    override fun onViewDetachedFromWindow(v: View?) {
                        val listener = this
                        de.brilaro.android.core.concurrent.main.runDelayed(1000L) {
                            // Only a view still detached after the delay drops the listener,
                            // closes the adapter and clears the reference, so the close happens at
                            // most once.
                            if (!isAttachedToWindow) {
                                removeOnAttachStateChangeListener(listener)
                                weak.get()?.close()
                                weak.clear()
                            }
                        }
                    }
                })
            }
        }

    }

    /**
     * The state must be the Bundle built by onSaveInstanceState; the cast throws for null or any
     * other type.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        val savedInstanceState = state as Bundle
        super.onRestoreInstanceState(savedInstanceState.getParcelable<Parcelable>("super"))
        // The RecyclerView state is restored only once initCondition is signalled, i.e. after
        // display has set an adapter, because a scroll position needs items to apply to.
        initCondition.then {
            ViewState.restore(
                recyclerView,
                savedInstanceState.getParcelable<Bundle>("recyclerViewState")
            )
        }
    }
}
