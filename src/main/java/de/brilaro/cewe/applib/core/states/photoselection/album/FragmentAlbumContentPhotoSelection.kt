/*
 * Shows the photos of one album in a RecyclerView, lets the user select them, and offers a
 * reduction mode that scores the photos with MaicService and preselects the top-ranked ones.
 * display(parent) clears the two TriggerValue slots, builds a DSListRecyclerViewAdapter off the
 * main thread and then fills the adapter slot on the UI thread. Most other methods hand their work
 * to then on a slot and rely on it being filled. A reduction first builds a collection holder from
 * the adapter's DTOs and runs the evaluation behind an overlay; when it finishes, updateBars shows
 * a seek bar in Normal mode or preselects a fixed count in FixedSize mode. Selection changes go
 * out through Signals, and parent and reductionState are saved to the bundle, so a recreated view
 * reloads the album and resumes the reduction.
 */
package de.brilaro.cewe.applib.core.states.photoselection.album

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.brilaro.android.core.concurrent.main
import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.AlbumContentPhotoSelectionBinding
import de.brilaro.cewe.applib.core.maic.service.MaicService
import de.brilaro.cewe.applib.core.maic.service.model.MaicEvaluatableCollection
import de.brilaro.cewe.applib.core.maic.service.model.MaicPhotoCollection
import de.brilaro.cewe.applib.core.maic.views.detail.DefaultHintOverlay
import de.brilaro.cewe.applib.core.maic.views.detail.MaicDetailHintOverlay
import de.brilaro.cewe.applib.core.maic.views.detail.MaicEvaluationOverlay
import de.brilaro.cewe.applib.core.maic.views.detail.MaicImageReductionBar
import de.brilaro.cewe.applib.core.maic.views.detail.SelectableRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCacheInMemory
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterConstants
import de.brilaro.cewe.applib.core.states.photoselection.selectionbar.SelectionBar
import de.brilaro.cewe.applib.core.states.photoselection.selectionbar.SelectionBarAction
import de.brilaro.cewe.applib.core.ui.dialog.CancelableTaskOverlay
import de.brilaro.cewe.applib.core.ui.views.LoadingView
import de.brilaro.cewe.applib.core.ui.views.filepicker.ExpandImageOverlay
import de.brilaro.cewe.applib.core.ui.views.filepicker.MenuManager
import de.brilaro.cewe.applib.core.utils.DebounceLock
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.Throttle
import de.brilaro.cewe.applib.core.utils.UtilDisplay
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.resources.ArticleCategory
import de.brilaro.core.concurrent.TriggerValue
import de.brilaro.dsError.GlobalErrorQueue
import java.lang.ref.WeakReference
import std.Procedure
import std.datasource.DS
import std.datasource.DTO
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Id

/**
 * display, the bar helpers and setLoading use views that onCreateView binds to lateinit fields, so
 * they must not run before the view is created.
 */
class FragmentAlbumContentPhotoSelection : Fragment() {

    /**
     * Callbacks to the hosting screen. select and deselect pass the positions together with the
     * DTOs looked up at those positions, and those DTOs may be null.
     */
    interface Signals {
        fun updateTitle(title: String)
        fun select(positions: List<Int>, dtos: List<DTO?>)
        fun deselect(positions: List<Int>, dtos: List<DTO?>)
        fun onError(t: Throwable)
    }

    /**
     * Supplied by the host. When it is null, the code falls back to an allowed count of 0, a
     * selected count of 0 and no multiselection.
     */
    interface SelectionState {
        fun selectedCount(): Int
        fun allowedCount(): Int
        fun isMultiselectionAllowed(): Boolean
    }

    /**
     * inactive goes with the selection bar, evaluating with a running scoring overlay, and
     * selection with the seek bar. The ordinal is stored in the saved bundle, so reordering the
     * constants changes what a restored screen resumes.
     */
    enum class ReductionState {
        inactive,
        evaluating,
        selection
    }

    val signals: Signals = SimpleEvent.create(Signals::class.java)

    /**
     * Passed into each adapter config. A pull-to-refresh clears this cache for the album's data
     * source before the album is displayed again.
     */
    var cache: DSListRecyclerViewAdapterCache = DSListRecyclerViewAdapterCacheInMemory
    var articleCategory: ArticleCategory? = null
        set(value) {
            field = value
            updateActions()
            updateMenu()
        }

    var selectionState: SelectionState? = null

    data class AdapterHolder(val adapter: DSListRecyclerViewAdapter)

    data class CollectionHolder(
        var collection: MaicEvaluatableCollection,
        val maicService: MaicService
    )

    private var reductionState: ReductionState = ReductionState.inactive
    /**
     * display resets both slots. The adapter slot is filled once the adapter is attached, and the
     * collection slot once prepareReduction has built the photo collection. Blocks passed to then
     * wait on these values.
     */
    private val adapter: TriggerValue<AdapterHolder> = TriggerValue(main::ran)
    private val collection: TriggerValue<CollectionHolder> = TriggerValue(main::ran)
    /**
     * reduction uses this lock so that repeated taps within 300 ms start only one evaluation.
     */
    private val reductionDebounce = DebounceLock()

    /**
     * Computed again on every read, so it always follows the current articleCategory.
     */
    private val reductionMode: MaicImageReductionBar.ReductionMode
        get() = MaicImageReductionBar.ReductionMode.from(articleCategory)

    /**
     * The hint item starts hidden, and updateMenu shows it once a category is set. A click shows
     * the hint overlay only while the fragment has a context.
     */
    private val hintMenu: MenuManager.MenuParams = MenuManager.MenuParams(R.menu.hint_action)
        .setItemVisibility(R.id.hintAction, false)
        .addMenuItemListener(R.id.hintAction, object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                context?.let { getHint(it).show() }
                return true
            }
        })

    internal val selection = object : SelectableRecyclerViewAdapter.SelectionListener {

        override fun allowedSelectionCount(): Int {
            // With no SelectionState, the adapter is told that zero items may be selected.
            return selectionState?.allowedCount() ?: 0
        }

        override fun selected(positions: List<Int>) {
            // The DTOs are resolved inside then, so the host is signalled only while an adapter
            // holder exists.
            adapter.then { holder ->
                val dtos = positions.map { holder.adapter.dto(it) }
                signals.select(positions, dtos)
            }

            // The title and the action states both depend on the selected count, so they are
            // refreshed after every change.
            updateTitle()
            updateActions()
        }

        override fun deselected(positions: List<Int>) {
            adapter.then { holder ->
                val dtos = positions.map { holder.adapter.dto(it) }
                signals.deselect(positions, dtos)
            }

            updateTitle()
            updateActions()
        }
    }

    internal val adapterSignals = object : DSListRecyclerViewAdapter.Signals {
        override fun clicked(position: Int, viewType: DSListRecyclerViewAdapter.ViewType, dto: DTO) {
            // Any tap on an item leaves reduction mode, because showSelectionBar also resets
            // reductionState to inactive.
            showSelectionBar()
        }

        override fun longPress(
            position: Int,
            viewType: DSListRecyclerViewAdapter.ViewType,
            dto: DTO
        ): Boolean {
            // The holder is null when the position is not laid out. In that case false is returned
            // and the long press is not consumed.
            val holder = recyclerView.findViewHolderForAdapterPosition(position)
            holder?.let {
                val context = recyclerView.context
                val overlay = ExpandImageOverlay(context)
                overlay.show(holder.itemView, dto.get(DTId::class.java).get(), -1)
                return true
            }
            return false
        }
    }

    var selectedForId: DSListRecyclerViewAdapter.SelectedItems? = null
        set(value) {
            field = value
            adapter.then { holder ->
                holder.adapter.selectedItems = value
            }
        }

    /**
     * The album id. display sets it, onSaveInstanceState stores it, and both the refresh handler
     * and updateTitle read it.
     */
    internal var parent: Id? = null

    internal lateinit var recyclerView: RecyclerView
    private lateinit var reductionBar: MaicImageReductionBar
    private var selectAllAction: SelectionBarAction? = null
    private var deselectAllAction: SelectionBarAction? = null
    private var smartSelectionAction: SelectionBarAction? = null
    private lateinit var selectionBar: SelectionBar
    private lateinit var loadingView: LoadingView
    private lateinit var emptyView: View
    internal lateinit var swipeRefresh: SwipeRefreshLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val context = inflater.context

        val binding = AlbumContentPhotoSelectionBinding
            .inflate(inflater, container, false)

        val root = binding.root

        swipeRefresh = binding.swipeRefresh
        recyclerView = binding.recyclerView
        selectionBar = binding.selectionBar
        reductionBar = binding.reductionBar
        loadingView = binding.loadingView
        emptyView = binding.emptyView

        // The cache is cleared on a worker thread and the album is then redisplayed on the main
        // thread. Without a parent, the spinner just stops.
        swipeRefresh.setOnRefreshListener {
            val id = parent
            if (id != null) {
                root.viewThreads.switchThreadIgnoreInterrupt {
                    cache.clear(id.dataSourceId)
                    root.viewThreads.main {
                        display(id)
                        swipeRefresh.isRefreshing = false
                    }
                }
            } else {
                swipeRefresh.isRefreshing = false
            }
        }

        // Dragging the seek bar updates the title at once with the new count, but the selection,
        // which rebuilds the adapter's selected set, is changed at most once per 300 ms window.
        val throttle = Throttle(300L, main::runLater)

        reductionBar.onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress set from code reports fromUser as false and is skipped here, so
                // reductionBar.update does not trigger a selection.
                if (fromUser) {
                    // The progress is passed as an override because the throttled selection has
                    // not been applied yet. Dragging to 12 shows the plural text for 12 at once.
                    updateTitle(progress)
                    throttle.run {
                        selectTop(progress)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        }

        // The smart action starts out GONE, and updateActions decides its visibility from
        // reductionMode once an adapter exists.
        smartSelectionAction = SelectionBarAction(
            1, R.string.maic_reduction_action, true, View.GONE,
            object : SelectionBarAction.OnClickListener {
                override fun onClick(action: SelectionBarAction, view: View) {
                    reduction(context)
                }
            })

        selectAllAction = SelectionBarAction(
            2, R.string.ph_select_all_photos, true,
            onClickListener = object : SelectionBarAction.OnClickListener {
                override fun onClick(action: SelectionBarAction, view: View) {
                    // The whole selection changes in one call, and the title and actions are then
                    // refreshed to match.
                    adapter.then { holder ->
                        holder.adapter.selectAll()
                    }
                    updateTitle()
                    updateActions()
                }
            })

        deselectAllAction = SelectionBarAction(
            3, R.string.ph_deselect_all_photos, true,
            onClickListener = object : SelectionBarAction.OnClickListener {
                override fun onClick(action: SelectionBarAction, view: View) {
                    adapter.then { holder ->
                        holder.adapter.deselectAll()
                    }
                    updateTitle()
                    updateActions()
                }
            })

        smartSelectionAction?.let { selectionBar.addAction(it) }
        selectAllAction?.let { selectionBar.addAction(it) }
        deselectAllAction?.let { selectionBar.addAction(it) }

        // Only on recreation: the hint menu state and reductionState are restored, then the saved
        // parent is displayed again. display resumes the reduction if the restored state is not
        // inactive.
        savedInstanceState?.let { bundle ->
            hintMenu.restore(bundle)
            reductionState = ReductionState.values()[bundle.getInt(
                "reductionState",
                ReductionState.inactive.ordinal
            )]
            if (bundle.containsKey("parent")) {
                val id = Id.parse(bundle.getString("parent"))
                if (id.isPresent) {
                    display(id.get())
                }
            }

        }

        // The menu is added on each view creation and removed in onDetach.
        MenuManager.addMenu(context, hintMenu)

        root.id = R.id.FragmentAlbumContentPhotoSelection

        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        parent?.let {
            outState.putString("parent", it.toString())
        }

        // The ordinal is saved so that the lookup in onCreateView can restore it.
        outState.putInt("reductionState", reductionState.ordinal)
        hintMenu.store(outState)
    }

    /**
     * Combines the pool, the album id, the current cache and a PhotoDecorator. Changing the cache
     * only affects adapters built after the change.
     */
    fun getAdaptertConfig(
        pool: DataSourcePool,
        parent: Id
    ): DSListRecyclerViewAdapter.Config =

        DSListRecyclerViewAdapter.Config(
            pool,
            parent,
            cache,
            PhotoDecorator()
        )


    fun display(parent: Id) {
        // Posted with runLater so the loading state and the slot resets happen on the main thread
        // before the background load starts. Resetting both slots keeps holders from a previous
        // album from being used.
        main.runLater {
            setLoading(true)
            this.parent = parent
            adapter.reset()
            collection.reset()
            recyclerView.viewThreads.switchThreadIgnoreInterrupt {

                try {

                    // Building the adapter runs on a worker thread. Any throwable that escapes
                    // goes to signals.onError.
                    GlobalErrorQueue.call(recyclerView.context) {
                        val datasourcePool =
                            AbsApplicationCewe.getDatasourcePool(recyclerView.context)

                        val adb = getAdaptertConfig(datasourcePool, parent)

                        val adapter = DSListRecyclerViewAdapter(adb)
                        adapter.onSelectionListener = selection
                        adapter.signals = WeakReference(adapterSignals)

                        // The adapter is attached through post so that the RecyclerView and the
                        // visibility changes are touched only on its UI thread.
                        recyclerView.post {
                            // The stored selection is applied before the adapter is attached, so
                            // the first bind already shows it.
                            adapter.selectedItems = selectedForId
                            recyclerView.adapter = adapter
                            // Filling the slot only after the adapter is attached means that
                            // blocks waiting on it see an adapter that is already on screen.
                            this.adapter.set(AdapterHolder(adapter))
                            updateActions()
                            updateTitle()
                            setLoading(false)

                            // This resumes the reduction after recreation. A saved evaluating
                            // state scores again and selects the top photos; a saved selection
                            // state passes selectTop as false, so the restored selection is kept.
                            if (reductionState != ReductionState.inactive) {
                                val context = recyclerView.context
                                reduction(context, reductionState == ReductionState.evaluating)
                            }
                        }
                    }

                } catch (t: Throwable) {

                    signals.onError(t)
                }

            }
        }
    }

    /**
     * A positive count yields the plural selection text, for example 3 gives the text for 3
     * photos. A count of 0 falls back to the album's display name, and the title is an empty
     * string if that lookup fails or there is no parent.
     */
    fun updateTitle(selectedCount: Int? = null) {
        adapter.then { holder ->
            val intValue = selectedCount ?: holder.adapter.selectedCount
            var s = ""
            if (intValue > 0) {
                context?.let {
                    s = it.resources.getQuantityString(
                        R.plurals.maic_reduction_current_empty_pages_photos,
                        intValue,
                        intValue
                    )
                }
            } else {
                parent?.let { id ->
                    val dto = DS.get(SM.getDSP(), id)
                    if (dto.isOk) {
                        val name = dto.get().get(DTDisplayName::class.java)
                        if (name.isOk) {
                            s = name.get() as String
                        }
                    }
                }
            }

            signals.updateTitle(s)
        }
    }

    fun updateActions() {
        val update = {
            smartSelectionAction?.let { selectionBar.updateAction(it) }
            selectAllAction?.let { selectionBar.updateAction(it) }
            deselectAllAction?.let { selectionBar.updateAction(it) }
        }

        // Without an adapter, all three actions are disabled at once. The then block below
        // finishes the update once a holder exists.
        if (!adapter.isSet) {
            smartSelectionAction?.isEnabled = false
            selectAllAction?.isEnabled = false
            deselectAllAction?.isEnabled = false

            update()
        }

        adapter.then { holder ->
            val mode = reductionMode

            smartSelectionAction?.let {
                it.visibility =
                    if (mode !is MaicImageReductionBar.ReductionMode.None) View.VISIBLE else View.GONE
            }

            val show = selectionState?.isMultiselectionAllowed() ?: false
            val selectAllLimit = DSListRecyclerViewAdapterConstants.selectAllLimit

            selectAllAction?.let {
                // Select-all appears only when multiselection is allowed and the album has no more
                // items than selectAllLimit.
                it.visibility = if (show && holder.adapter.itemCount <= selectAllLimit) View.VISIBLE else View.GONE
            }

            // Deselect-all is shown whenever either of the other two actions is visible.
            deselectAllAction?.let {
                it.visibility =
                    if (smartSelectionAction?.visibility == View.VISIBLE || selectAllAction?.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            }

            var smartEnabled = false

            // None never enables the smart action and Normal always does. FixedSize enables it
            // only when nothing is selected here or in the host; with 0 local and 2 host
            // selections it stays disabled.
            when (mode) {
                is MaicImageReductionBar.ReductionMode.None -> smartEnabled = false
                is MaicImageReductionBar.ReductionMode.Normal -> smartEnabled = true
                is MaicImageReductionBar.ReductionMode.FixedSize -> {
                    val sc = holder.adapter.selectedCount
                    smartEnabled =
                        (sc + (selectionState?.selectedCount() ?: 0)) == 0
                }
            }

            smartSelectionAction?.let {
                // An empty album disables the smart action in every mode.
                it.isEnabled = smartEnabled && holder.adapter.itemCount > 0
            }

            selectAllAction?.let {
                // Select-all is disabled once every item is selected, for example 10 of 10.
                it.isEnabled = show && holder.adapter.itemCount > 0 && holder.adapter.itemCount <= selectAllLimit &&
                        holder.adapter.itemCount != holder.adapter.selectedCount
            }

            deselectAllAction?.let {
                it.isEnabled = holder.adapter.selectedCount > 0
            }

            update()
        }
    }

    /**
     * Without a context this does nothing, which is why onAttach calls it again. When the hint
     * item becomes visible, the hint overlay appears once unless it has been seen before.
     */
    private fun updateMenu() {
        context?.let {
            val visible = articleCategory != null
            hintMenu.setItemVisibility(R.id.hintAction, visible)
            MenuManager.updateMenu(it, hintMenu)

            if (visible) {
                getHint(it).showIfNeverSeen()
            }
        }
    }

    /**
     * Runs after an evaluation. When the collection is not scored, it falls back to the selection
     * bar, and in None mode neither bar changes.
     */
    private fun updateBars(selectTop: Boolean) {
        collection.then { holder ->
            val mode = reductionMode
            if (holder.collection.isScored) {
                when (mode) {
                    is MaicImageReductionBar.ReductionMode.Normal -> {
                        val max = holder.collection.media.size
                        // Normal mode: the bar's maximum is the media count and its start is the
                        // recommendation, capped at that count. With 40 photos and a
                        // recommendation of 55, the progress is 40.
                        val progress = holder.collection.recommendImageCount.coerceAtMost(max)
                        reductionBar.update(max, progress)

                        if (selectTop) {
                            selectTop(reductionBar.progress)
                        }

                        showReductionBar()
                    }
                    is MaicImageReductionBar.ReductionMode.FixedSize -> {

                        if (selectTop) {
                            // FixedSize mode selects min(count, media size) photos and keeps the
                            // selection bar instead of showing the seek bar.
                            val progress = mode.count.coerceAtMost(holder.collection.media.size)
                            selectTop(progress)
                        }

                        showSelectionBar()
                    }
                }
            } else {
                showSelectionBar()
            }
        }
    }

    /**
     * Needs both slots. The ids of the count best-ranked media replace the adapter's whole
     * selection through changeSelection.
     */
    private fun selectTop(count: Int) {
        adapter.then { adapterHolder ->
            collection.then { holder ->
                val media = holder.collection.getTopMedia(count)
                val selection = media.map {
                    it.id
                }.toSet()

                adapterHolder.adapter.changeSelection(selection)
            }
        }
    }

    /**
     * Resetting reductionState here means a saved state no longer resumes the reduction.
     */
    fun showSelectionBar() {
        reductionState = ReductionState.inactive
        selectionBar.visibility = View.VISIBLE
        reductionBar.visibility = View.GONE
    }

    private fun showReductionBar() {
        // Marks the seek-bar phase, so a recreated fragment restores the bar without selecting
        // again.
        reductionState = ReductionState.selection
        reductionBar.visibility = View.VISIBLE
        selectionBar.visibility = View.GONE
    }

    /**
     * The empty view shows only when an adapter is attached and has zero items. The reduction bar
     * stays hidden in both branches.
     */
    private fun setLoading(loading: Boolean) {
        if (loading) {
            selectionBar.visibility = View.GONE
            reductionBar.visibility = View.GONE
            recyclerView.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        } else {
            selectionBar.visibility = View.VISIBLE
            reductionBar.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            loadingView.visibility = View.GONE
            val empty = recyclerView.adapter?.let { adapter ->
                if (adapter.itemCount != 0) View.GONE else View.VISIBLE
            } ?: View.GONE

            emptyView.visibility = empty
        }
    }

    private fun prepareReduction(context: Context) {
        // Once a collection holder exists, it is reused for later reductions until display resets
        // the slot.
        if (collection.isSignaled) {
            return
        }

        adapter.then { adapterHolder ->
            val overlay = CancelableTaskOverlay(context, Runnable {
                val instance = MaicService.getInstance(context)
                val list = adapterHolder.adapter.dtos.map { it.get(DTId::class.java).get() }

                val collection = MaicPhotoCollection(context, list)
                val holder = CollectionHolder(collection, instance)
                this.collection.set(holder)
            })

            overlay.setCancelable(true)
            overlay.setIndeterminate(true)
            overlay.setTitle(R.string.load_image_infos)

            overlay.show()
        }
    }

    private fun reduction(context: Context, selectTop: Boolean = true) {
        // Taps within 300 ms of an accepted one are dropped, so only one evaluation starts.
        reductionDebounce.tryDebounced(300L) {
            _reduction(context, selectTop)
        }
    }

    /**
     * Called only through reduction. It waits on the collection slot that prepareReduction fills.
     */
    private fun _reduction(context: Context, selectTop: Boolean = true) {
        prepareReduction(context)

        collection.then { holder ->
            reductionState = ReductionState.evaluating

            val overlay = MaicEvaluationOverlay(context)
            // When the overlay is dismissed, the bars are restored without selecting anything, the
            // screen-on flag is cleared and the running evaluation is cancelled.
            overlay.setOnDismissListener {
                updateBars(false)
                UtilDisplay.clearScreenOn(context)
                holder.maicService.cancelEvaluation()
            }
            // The screen is kept on for the whole evaluation, and both the dismiss path and the
            // completion path clear the flag.
            UtilDisplay.keepScreenOn(context)

            val procedure = Procedure<Boolean> {
                // Completion is moved to the main thread. An unscored collection leaves the
                // overlay open with an error, and updateBars then falls back to the selection bar.
                main.runLater {
                    if (holder.collection.isScored) {
                        overlay.dismiss()
                    } else {
                        overlay.showError()
                    }

                    updateBars(selectTop)
                    UtilDisplay.clearScreenOn(context)
                }

            }

            // The progress display is sized to the number of media being scored.
            val callable =
                overlay.layout.prepareProgress(holder.collection.media.size)

            // Any earlier evaluation on the shared service is cancelled before the new one starts.
            holder.maicService.cancelEvaluation()
            holder.maicService.evaluate(holder.collection, callable, procedure)

            overlay.show()
        }
    }

    /**
     * Each call creates a new hint overlay.
     */
    fun getHint(context: Context): DefaultHintOverlay = MaicDetailHintOverlay(context)

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // updateMenu needs a context, so it runs here in case articleCategory was set before the
        // fragment was attached.
        updateMenu()
    }

    override fun onDetach() {
        super.onDetach()

        // Removes the hint menu that onCreateView registered.
        context?.let { MenuManager.removeMenu(it, hintMenu) }
    }

}
