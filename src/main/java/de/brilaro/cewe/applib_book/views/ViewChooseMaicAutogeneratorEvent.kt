/*
 * A loading frame that fetches MAIC events off the main thread and shows them in a RecyclerView as
 * one header row followed by one row per event. By default it hides events that are not
 * meaningful. Everything that needs the events goes through mEventTrigger. reinit resets the
 * trigger, queues jobs on it and then sets its value from the background load. showAllEvents and
 * onRestoreInstanceState queue their adapter rebuilds on the same trigger, so they wait for the
 * data. Taps on an event row are forwarded to onEventSelected.
 */
package de.brilaro.cewe.applib_book.views

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.utils.UtilBundle
import de.brilaro.cewe.applib.book.databinding.ViewChooseMaicAutogeneratorEventBinding
import de.brilaro.cewe.applib.book.databinding.ViewChooseMaicAutogeneratorEventEventBinding
import de.brilaro.cewe.applib.book.databinding.ViewChooseMaicAutogeneratorEventHeaderBinding
import de.brilaro.cewe.applib.core.maic.service.MaicService
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvent
import de.brilaro.cewe.applib.core.ui.views.LoadingFrame
import de.brilaro.cewe.applib.core.utils.ViewThreads
import de.brilaro.core.concurrent.TriggerValue
import de.brilaro.view_utils.ViewState

class ViewChooseMaicAutogeneratorEvent @JvmOverloads constructor(contex: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LoadingFrame(contex, attrs, defStyleAttr) {
    lateinit var mList: RecyclerView
    private var mShowingAllEvents = false
    /**
     * Holds the loaded events array; each job passed to then receives it, and reinit resets it
     * before every new load.
     */
    private var mEventTrigger: TriggerValue<Array<MaicEvent>> = TriggerValue(main::runLater)
    private val mThreads = ViewThreads(this)

    class HeaderViewHolder(val binding: ViewChooseMaicAutogeneratorEventHeaderBinding) : RecyclerView.ViewHolder(binding.root)
    class EventViewHolder(val binding: ViewChooseMaicAutogeneratorEventEventBinding) : RecyclerView.ViewHolder(binding.root) {
        fun setEvent(event: MaicEvent, pos: Int) {
            binding.event.setEvent(event)
        }
    }

    /**
     * Stores the flag right away but rebuilds the adapter only once events are available; passing
     * null as the state means the scroll position is not restored.
     */
    fun showAllEvents(showAll: Boolean) {
        mShowingAllEvents = showAll
        mEventTrigger.then(object : TriggerValue.Job<Array<MaicEvent>>{
            override fun run(events: Array<MaicEvent>) {
                setupAdapter(events, showAll, null)
            }
        })
    }

    fun isShowingAllEvents() = mShowingAllEvents

    /**
     * Keeps every event when showAll is set, otherwise only those whose isMeaningful is true, in
     * the original order; with 5 events of which 2 are meaningful, the list shows 2 rows plus the
     * header, 3 items.
     */
    class MaicEventAdapter(val parent: ViewChooseMaicAutogeneratorEvent, Allevents: Array<MaicEvent>, showAll: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val events : List<MaicEvent>

        init {
            val x = ArrayList<MaicEvent>()
            for (e in Allevents) {
                if (showAll || e.isMeaningful()) x.add(e)
            }
            this.events = x
        }
        enum class ViewType {
            Header, Event
        }

        /**
         * Position 0 is always the header and every other position is an event, so even an empty
         * event list still shows the header.
         */
        override fun getItemViewType(position: Int): Int {
            super.getItemViewType(position)

            if (position == 0) return ViewType.Header.ordinal
            return ViewType.Event.ordinal
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == ViewType.Event.ordinal) {
                val binding = ViewChooseMaicAutogeneratorEventEventBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return EventViewHolder(binding)
            } else if (viewType == ViewType.Header.ordinal) {
                val binding = ViewChooseMaicAutogeneratorEventHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                return HeaderViewHolder(binding)
            } else {
                // Only the two ViewType ordinals are valid; any other view type fails here.
                throw NotImplementedError()
            }
        }

        override fun getItemCount(): Int {
            return events.size+1 // dont forget the header
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                ViewType.Event.ordinal -> {
                    val holder = holder as EventViewHolder

                    // Event positions are shifted by one because the header takes position 0;
                    // position 3 binds events[2].
                    holder.setEvent(events[position - 1], position - 1)
                    holder.itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Reads the event from the position captured at bind time; if no
                            // listener is set, the tap does nothing.
                            parent.onEventSelected?.onEventSelected(events[position - 1])
                        }
                    })
                }
                ViewType.Header.ordinal -> {
                }
            }
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }


    /**
     * Only this view's own state is frozen, not its children's; the RecyclerView state travels in
     * the bundle from onSaveInstanceState instead.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable?>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable?>) {
        dispatchThawSelfOnly(container)
    }

    init {
        reinit()
    }

    /**
     * Writes the keys "super", "showAll" and "list", which onRestoreInstanceState reads back.
     */
    override fun onSaveInstanceState(): Parcelable {
        val b = UtilBundle.BundleBuilder(null).putParcelable("super", super.onSaveInstanceState()).bundle
        b.putBoolean("showAll", mShowingAllEvents)
        b.putBundle("list", ViewState.save(mList))
        return b
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Requires a Bundle from onSaveInstanceState; any other Parcelable fails this cast.
        val b = state as Bundle
        super.onRestoreInstanceState(b.getParcelable<Parcelable>("super"))

        // The flag and the list state are applied only once events are loaded, so a restore that
        // arrives before loading finishes is deferred rather than lost.
        mEventTrigger.then(object : TriggerValue.Job<Array<MaicEvent>>{
            override fun run(events: Array<MaicEvent>) {
                mShowingAllEvents = b.getBoolean("showAll")


                setupAdapter(events, mShowingAllEvents, b.getBundle("list"))
            }
        })


    }

    /**
     * Shows the loading view, resets the trigger, queues the adapter setup, starts the load,
     * inflates the list and queues the switch from the loading view to the list.
     */
    fun reinit() {
        switchToLoadingView()
        mEventTrigger.reset()
        showAllEvents(mShowingAllEvents) // queue the adapter setup again after the reset
        mThreads.switchThread(object : Runnable{
            override fun run() {
                // Runs on the thread chosen by mThreads; setting the trigger releases every queued
                // job.
                mEventTrigger.set(MaicService.getInstance(context).events)
            }
        })

        val binding = ViewChooseMaicAutogeneratorEventBinding.inflate(LayoutInflater.from(context), this, false)
        mList = binding.maicEventChooseAutogeneratorEventList as RecyclerView


        // In a grid, the header fills a whole row and each event takes one cell; with spanCount 3,
        // the header gets span 3 and events get 1.
        if (mList.layoutManager != null && mList.layoutManager is GridLayoutManager) {
            val layout = mList.layoutManager as GridLayoutManager
            layout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Maps the adapter's ordinal back to its ViewType, so this depends on the
                    // adapter set by setupAdapter.
                    val vt = MaicEventAdapter.ViewType.values()[mList.adapter!!.getItemViewType(position)]
                    if (vt == MaicEventAdapter.ViewType.Header) return layout.spanCount
                    return 1
                }
            }
            layout.isItemPrefetchEnabled = true
            layout.initialPrefetchItemCount = 10
        }

        if (mList.layoutManager != null && mList.layoutManager is LinearLayoutManager) {
            val layout = mList.layoutManager as LinearLayoutManager
            layout.isItemPrefetchEnabled = true
            layout.initialPrefetchItemCount = 10
        }

        // Replaces the loading view with the list once events have arrived.
        mEventTrigger.then(object : TriggerValue.Job<Array<MaicEvent>>{
            override fun run(events: Array<MaicEvent>) {
                switchToView(mList, null)
            }
        })

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // back up the state, rebuild the view and restore the state into it
        val b = onSaveInstanceState()

        reinit()


        // Queues a second adapter setup after the one from reinit; this one reapplies the saved
        // flag and scroll state.
        onRestoreInstanceState(b)

    }

    interface OnEventSelected {
        fun onEventSelected(event: MaicEvent)
    }


    /**
     * Receives the event of a tapped row; it may stay null.
     */
    var onEventSelected : OnEventSelected? = null
    /**
     * A fresh adapter is built on every call; the scroll state is restored only when a saved
     * bundle is given.
     */
    private fun setupAdapter(events: Array<MaicEvent>, showAll: Boolean, state: Bundle? = null) {
        mList.adapter = MaicEventAdapter(this, events, showAll)

        if (state != null) {
            ViewState.restore(mList, state)
        }
    }

}
