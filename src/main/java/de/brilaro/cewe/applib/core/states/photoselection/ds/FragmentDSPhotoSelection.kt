/*
 * Shows the contents of a folder id as a list backed by a DSListRecyclerViewAdapter. The adapter
 * is built on a worker thread, then attached on the UI thread and stored in the `adapter`
 * TriggerValue, which other members read through `then` and `isSet`. display() drives each load:
 * it shows the loading view, resolves a title (the DTO's display name, else a matching source's
 * name resource, else an empty string), builds the adapter and posts it. Adapter selection events
 * become DTO lists sent through `signals`, while select-all and deselect-all actions follow the
 * adapter counts and the SelectionState. The parent id survives recreation under the "parent" key,
 * and swipe-to-refresh clears the cache for the parent's data source before reloading.
 */
package de.brilaro.cewe.applib.core.states.photoselection.ds

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.databinding.DsPhotoSelectionBinding
import de.brilaro.cewe.applib.core.maic.views.detail.SelectableRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCacheInMemory
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterConstants
import de.brilaro.cewe.applib.core.states.photoselection.selectionbar.SelectionBar
import de.brilaro.cewe.applib.core.states.photoselection.selectionbar.SelectionBarAction
import de.brilaro.cewe.applib.core.ui.views.LoadingView
import de.brilaro.cewe.applib.core.ui.views.filepicker.ExpandImageOverlay
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.core.concurrent.Forked
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.concurrent.TriggerValue
import de.brilaro.dsError.ErrorQueue
import de.brilaro.dsError.GlobalErrorQueue
import de.brilaro.xperience_layout.XperienceManager
import java.lang.ref.WeakReference
import org.slf4j.LoggerFactory
import std.datasource.DS
import std.datasource.DTO
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Id

/**
 * This fragment will display a nested scrollable list of folders and selectable images.
 *
 * Controlling the selection is left to the embedder and bound to the [selectionState].
 */
open class FragmentDSPhotoSelection : Fragment() {
    /**
     * These views are assigned only in onCreateView, so display, setLoading and getTitle's
     * fallback need the view to exist first.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loadingView: LoadingView
    private lateinit var emptyView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var selectionBar: SelectionBar
    private val logger = LoggerFactory.getLogger(FragmentDSPhotoSelection::class.java)
    /**
     * Holds the id last passed to display; it is saved in onSaveInstanceState and compared in
     * registerSignals to drop titles for a folder no longer shown.
     */
    internal var parent: Id? = null
    var selectionState: SelectionState? = null
    /**
     * Listeners are attached to this object through registerSignals, which registers them by weak
     * reference.
     */
    val signals: Signals = SimpleEvent.create(Signals::class.java)
    /**
     * Passed into every adapter config and cleared per data source id on swipe refresh.
     */
    open var cache: DSListRecyclerViewAdapterCache = DSListRecyclerViewAdapterCacheInMemory
    private var selectAllAction: SelectionBarAction? = null
    private var deselectAllAction: SelectionBarAction? = null
    /**
     * The setter pushes the value into the adapter when one is set, skipping equal values;
     * getAdapter also copies the current value into each new adapter, so a value set before
     * display still reaches it.
     */
    var selectedForId: DSListRecyclerViewAdapter.SelectedItems? = null
        set(value) {
            field = value
            adapter.then { if (it.selectedItems != value) it.selectedItems = value }
        }

    /**
     * Override point for subclasses that need a different adapter configuration.
     */
    open fun getAdaptertConfig(pool: DataSourcePool, parent: Id, cache: DSListRecyclerViewAdapterCache): DSListRecyclerViewAdapter.Config {
        return DSListRecyclerViewAdapter.Config(
                pool,
                parent,
                cache)

    }

    /**
     * Called from display's worker job; recyclerView is read only for its context. The adapter
     * gets adapterSignals as a WeakReference, so the fragment field keeps that listener reachable.
     */
    open fun getAdapter(parent: Id): DSListRecyclerViewAdapter {
        val parentView = recyclerView

        val pool = AbsApplicationCewe.getDatasourcePool(parentView.context)
        val config = getAdaptertConfig(pool, parent, cache)

        val adapter = DSListRecyclerViewAdapter(config)
        adapter.onSelectionListener = selection
        adapter.selectedItems = selectedForId
        adapter.signals = WeakReference<DSListRecyclerViewAdapter.Signals>(adapterSignals)
        return adapter
    }

    /**
     * Pass a DTO id which should be a folder. This fragment will display the folders and files associated to this id,
     * if it is a valid file folder.
     *
     * Note, that the view of this Fragment needs to be created before this call; the loading is done in its own threads.
     */
    fun display(parent: Id) {
        // Hides the list, selection bar and empty view before loading so old content is not shown
        // while the new adapter is built.
        setLoading(true)
        this.parent = parent
        // The adapter holder is reset before the new adapter is built; while no adapter is set,
        // updateActions disables both selection actions.
        adapter.reset()
        recyclerView.viewThreads.switchThreadIgnoreInterrupt(object : Forked.Job {
            override fun run() {
                try {
                    // GlobalErrorQueue.call wraps the data source work; the Boolean returned is
                    // the result of the final post call.
                    GlobalErrorQueue.call(recyclerView.context, object : ErrorQueue.Function<Boolean> {
                        override fun run(): Boolean {
                            // The title needs a data source lookup, so it is computed here, off
                            // the UI thread, and posted before the adapter exists so the header
                            // can update early.
                            val title = this@FragmentDSPhotoSelection.getTitle(recyclerView.context, parent)
                            recyclerView.post {
                                signals.updateTitle(title)
                            }
                            val adapter = getAdapter(parent)

                            return recyclerView.post {
                                recyclerView.adapter = adapter

                                val layoutManager = recyclerView.layoutManager

                                // Layout managers of type XperienceManager take the adapter as
                                // their provider as well.
                                if (layoutManager is XperienceManager) {
                                    layoutManager.provider = adapter
                                }

                                // The adapter is stored only after it is attached, and
                                // setLoading(false) runs last, so the empty-view check and
                                // updateActions see the new adapter.
                                this@FragmentDSPhotoSelection.adapter.set(adapter)
                                signals.updateTitle(title)
                                setLoading(false)
                            }
                        }
                    })
                } catch (e: Throwable) {
                    // Interrupts end the job silently; any other failure goes to signals.onError
                    // from this worker thread, not posted to the UI thread.
                    if (!Interrupt.isInterrupt(e)) {
                        signals.onError(e)
                    }
                }
            }
        })
    }

    internal val adapter = TriggerValue<DSListRecyclerViewAdapter>()

    /**
     * Lookup order: the DTO's DTDisplayName, then a source whose data source id and root directory
     * match parent, then a source guessed from the data source id, then "". The fallback reads
     * resources from recyclerView's context.
     */
    internal fun getTitle(context: Context, parent: Id): String {
        val dsResult = DS.get(AbsApplicationCewe.getDatasourcePool(context), parent)
        if (dsResult.isOk) {
            val optDisplayName = dsResult.get().getAbstraction(DTDisplayName::class.java)
            if (optDisplayName.isOk) {
                val displayName: DTDisplayName? = dsResult.get().getAbstraction(DTDisplayName::class.java).get()

                return displayName!!.value
            }
        }

        // fallback to static title
        val source = SM.get().sources.find { parent.dataSourceId == it.dataSource.id && parent == it.rootDirectory }
                ?: SM.get().guessSourceByDataSourceId(parent.dataSourceId).asNullable()
        if (source != null) {
            return recyclerView.context.resources.getString(source.resIdName)
        }
        return ""
    }

    internal fun setLoading(loading: Boolean) {
        if (loading) {
            selectionBar.visibility = View.GONE
            recyclerView.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        } else {
            selectionBar.visibility = View.VISIBLE
            recyclerView.visibility = View.VISIBLE
            loadingView.visibility = View.GONE
            // Worked case: itemCount 0 shows the empty view; with no adapter, null != 0 is true,
            // so the empty view stays hidden.
            emptyView.visibility = if (recyclerView.adapter?.itemCount != 0) View.GONE else View.VISIBLE
            updateActions()
        }
    }

    /**
     * Both actions are disabled at once when no adapter is set; then applies the count-based state
     * from the adapter.
     */
    fun updateActions() {
        val update = fun() {
            selectAllAction?.let { selectionBar.updateAction(it) }
            deselectAllAction?.let { selectionBar.updateAction(it) }
        }

        if (!adapter.isSet) {
            selectAllAction?.isEnabled = false
            deselectAllAction?.isEnabled = false
            update.invoke()
        }
        adapter.then { adapter ->
            val isMultiEnabled = (selectionState?.isMultiselectionAllowed()
                    ?: false) && adapter.selectableItemCount <= DSListRecyclerViewAdapterConstants.selectAllLimit
            val anySelectables = adapter.selectableItemCount > 0
            selectAllAction?.visibility = if (isMultiEnabled && anySelectables) View.VISIBLE else View.GONE
            deselectAllAction?.visibility = if (anySelectables) View.VISIBLE else View.GONE
            selectAllAction?.isEnabled = selectAllAction?.visibility == View.VISIBLE && adapter.selectableItemCount != adapter.selectedCount
            deselectAllAction?.isEnabled = deselectAllAction?.visibility == View.VISIBLE && adapter.selectedCount > 0
            update.invoke()
        }
    }

    /**
     * Bridges adapter selection callbacks to the embedder; with no selectionState,
     * allowedSelectionCount returns 0.
     */
    private val selection = object : SelectableRecyclerViewAdapter.SelectionListener {
        override fun allowedSelectionCount(): Int {
            return selectionState?.allowedCount() ?: 0
        }

        override fun selected(positions: List<Int>) {
            adapter.then {
                // Positions are mapped to DTOs from the current adapter, and the DTO list is typed
                // nullable.
                signals.select(positions, positions.map { item -> it.dto(item) })
            }
            // Action state is refreshed after every selection change so the enabled flags follow
            // selectedCount.
            updateActions()
        }

        override fun deselected(positions: List<Int>) {
            adapter.then {
                signals.deselect(positions, positions.map { item -> it.dto(item) })
            }
            updateActions()
        }
    }

    /**
     * Handles item gestures: long press on a file opens an image overlay, and a click on a folder
     * is forwarded as open.
     */
    private val adapterSignals = object : DSListRecyclerViewAdapter.Signals {
        override fun longPress(position: Int, viewType: DSListRecyclerViewAdapter.ViewType, dto: DTO): Boolean {
            when (viewType) {
                DSListRecyclerViewAdapter.ViewType.File -> {
                    // If the item has no view holder, for example because it is not laid out, no
                    // overlay is shown and false is returned.
                    val provider = recyclerView.findViewHolderForAdapterPosition(position)?.itemView
                    if (provider != null) {
                        ExpandImageOverlay(recyclerView.context)
                                .show(provider, dto.get(DTId::class.java).get()!!, -1)
                        return true
                    }
                }
                else -> logger.info("LongPress not handled for viewType $viewType.")
            }
            return false
        }

        override fun clicked(position: Int, viewType: DSListRecyclerViewAdapter.ViewType, dto: DTO) {
            when (viewType) {
                // Navigation into the folder is left to the embedder; clicks on other view types
                // are only logged.
                DSListRecyclerViewAdapter.ViewType.Folder -> signals.open(position, dto)
                else -> logger.info("Clicked not handled for viewType $viewType.")
            }
        }

    }

    interface Signals {
        fun open(position: Int, dto: DTO)
        fun select(positions: List<Int>, dtos: List<DTO?>)
        fun deselect(positions: List<Int>, dtos: List<DTO?>)
        fun onError(t: Throwable)
        fun updateTitle(title: String)
    }

    /**
     * allowedCount feeds allowedSelectionCount, and isMultiselectionAllowed gates the select-all
     * action.
     */
    interface SelectionState {
        /**
         * Answers, how many more items can be checked.
         */
        fun allowedCount(): Int

        fun selectedCount(): Int

        fun isMultiselectionAllowed(): Boolean
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding: DsPhotoSelectionBinding = DsPhotoSelectionBinding.inflate(inflater, container, false)
        val view = binding.root

        swipeRefresh = binding.swipeRefresh
        recyclerView = binding.recyclerView
        selectionBar = binding.selectionBar
        loadingView = binding.loadingView
        emptyView = binding.emptyView

        // The cache is cleared on a worker thread, then display runs on the main thread; the
        // spinner is stopped right after display starts, while the loading view takes over.
        swipeRefresh.setOnRefreshListener {
            val parent = parent
            if (parent != null) {
                view.viewThreads.switchThreadIgnoreInterrupt(object : Forked.Job {
                    override fun run() {
                        cache.clear(parent.dataSourceId)
                        view.viewThreads.main(object : Runnable {
                            override fun run() {
                                display(parent)
                                swipeRefresh.isRefreshing = false
                            }
                        })
                    }
                })

            } else {
                // With no parent there is nothing to reload, so the spinner is simply stopped.
                swipeRefresh.isRefreshing = false
            }
        }

        // Actions are created once per view and added to the selection bar; each click acts on the
        // current adapter through then.
        selectAllAction = SelectionBarAction(
                id = 1,
                title = de.brilaro.cewe.applib.core.R.string.ph_select_all_photos,
                onClickListener = object : SelectionBarAction.OnClickListener {
                    override fun onClick(me: SelectionBarAction, view: View) {
                        adapter.then { adapter -> adapter.selectAll() }
                    }
                })
        deselectAllAction = SelectionBarAction(
                id = 2,
                title = de.brilaro.cewe.applib.core.R.string.ph_deselect_all_photos,
                onClickListener = object : SelectionBarAction.OnClickListener {
                    override fun onClick(me: SelectionBarAction, view: View) {
                        adapter.then { adapter -> adapter.deselectAll() }
                    }
                })

        selectAllAction?.let { selectionBar.addAction(it) }
        deselectAllAction?.let { selectionBar.addAction(it) }

        // Restores the saved parent; the views are assigned above, which meets display's
        // precondition. If the string does not parse, nothing is displayed.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("parent")) {
                val optParent = Id.parse(savedInstanceState.getString("parent"))
                if (optParent.isPresent) {
                    display(optParent.get())
                }

            }
        }
        binding.root.id = de.brilaro.cewe.applib.core.R.id.FragmentDSPhotoSelection
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored with toString and read back with Id.parse in onCreateView.
        parent?.let { outState.putString("parent", it.toString()) }
    }

    /**
     * After registering, the title is recomputed on a forked thread and delivered on the main
     * thread only if parent still equals the captured id, so a slower lookup cannot overwrite the
     * title of a newer folder.
     */
    fun registerSignals(signal: WeakReference<Signals>) {
        SimpleEvent.register(signals, signal)
        val ctx = context
        if (ctx != null && parent != null) {
            val usedParent = parent
            Forked.forkRunIgnoreInterrupt(object : Forked.Job {
                override fun run() {
                    val title = getTitle(ctx, usedParent!!)
                    main.runLater(object : Runnable {
                        override fun run() {
                            if (parent == usedParent) {
                                signals.updateTitle(title)
                            }
                        }
                    })
                }
            })
        }
    }
}
