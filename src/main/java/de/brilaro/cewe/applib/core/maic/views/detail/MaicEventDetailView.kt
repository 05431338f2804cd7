/*
 * Shows a list of media items, sorted and selectable, and keeps that selection in step with an
 * optional file selection frame. display() builds a fresh adapter, wires tap, long-press and
 * selection callbacks into it, then signals a TriggerCondition. Work queued through then(), such
 * as syncing from the frame, restoring state and scrolling, runs on the main thread only after
 * that signal. Taps and select-all report through selectionChangedByUser, while syncing from the
 * frame reports through selectionChangedByFileSelectionFrame. The read-only properties read counts
 * from the current adapter and give false or zero until display() has run.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.content.Context
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.databinding.MaicEventDetailViewBinding
import de.brilaro.cewe.applib.core.maic.service.model.MaicMedia
import de.brilaro.cewe.applib.core.ui.views.filepicker.ExpandImageOverlay
import de.brilaro.cewe.applib.core.ui.views.filepicker.IFileSelectionFrame
import de.brilaro.core.concurrent.TriggerCondition

import std.datasource.abstractions.dao.Id

class MaicEventDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding: MaicEventDetailViewBinding =
        MaicEventDetailViewBinding.inflate(LayoutInflater.from(context), this)

    // Queued actions run on the main thread once display() has set up the adapter
    private val initCondition = TriggerCondition(TriggerCondition.Runner { r ->
        main.runLater(r)
    })

    var fileSelectionFrame: IFileSelectionFrame? = null
        set(value) {
            field = value
            // Each assignment queues a sync from the frame's current selection into the adapter,
            // so a frame set before display() is applied once the adapter exists.
            initCondition.then { updateSelection() }
        }
    var selectionChangedByFileSelectionFrame: SelectionChangedByFileSelectionFrame? = null
    var selectionChangedByUser: SelectionChangedByUser? = null

    fun display(data: List<MaicMedia>) {
        // Reset before building the new adapter, so that actions queued during setup wait for the
        // new adapter instead of running against the old one.
        initCondition.reset()
        val sortedData = data.sortedWith(
            MaicEventDetailViewDisplayComparator()
        )
        val adapter = MaicEventDetailAdapter(
            sortedData
        )
        with(binding.recyclerView) {
            this.adapter = adapter
            adapter.OnClickListener = (object : MaicEventDetailAdapter.OnClickerListener {
                override fun onClick(holder: MaicEventDetailAdapter.ViewHolder) {
                    // The tap flips the item at the holder's adapter position, then tells the user
                    // listener.
                    adapter.toggle(holder.adapterPosition)
                    selectionChangedByUser?.selectionChanged()
                }
            })
            adapter.OnLongClickerListener = (object : MaicEventDetailAdapter.OnLongClickListener {
                override fun onLongClick(
                    holder: MaicEventDetailAdapter.ViewHolder,
                    position: Int
                ): Boolean {
                    // If the position has no media, nothing is shown, but the long press still
                    // counts as handled because true is returned.
                    val media = adapter.media(position)
                    media?.let { m ->
                        val o = ExpandImageOverlay(context)
                        o.show(holder.cell, m.id, -1)
                    }
                    return true
                }
            })
            adapter.onSelectionListener = (object : SelectableRecyclerViewAdapter.SelectionListener {
                // Without a frame this returns 0. A maximum of 0 gives -1 and a maximum of 1 gives
                // -2. Any other maximum gives -1 while the frame still allows more files and 0
                // once it does not; for example, a maximum of 5 with further selection refused
                // gives 0.
                override fun allowedSelectionCount(): Int {
                    val fsf = fileSelectionFrame ?: return 0
                    return when (fsf.getMaxFilesAllowed()) {
                        0 -> -1
                        1 -> -2
                        else -> {
                            if (fsf.getFileSelection().isFurtherSelectionAllowed()) {
                                -1
                            } else {
                                0
                            }
                        }
                    }
                }

                // Positions that have no media are dropped, and the remaining ids go to the frame
                // in a single select call.
                override fun selected(positions: List<Int>) {
                    fileSelectionFrame?.let {
                        it.getFileSelection()?.let { fs ->
                            fs.select(positions.mapNotNull { p ->
                                adapter.media(p)?.id
                            })
                        }

                    }

                }

                // Unlike selected(), this removes the ids from the frame one at a time.
                override fun deselected(positions: List<Int>) {
                    positions.forEach { p ->
                        adapter.media(p)?.let { m ->
                            fileSelectionFrame?.let {
                                it.getFileSelection()?.deselect(m.id)
                            }
                        }
                    }
                }
            })
            // The !! throws if the RecyclerView has no layout manager by the time display() runs.
            with(layoutManager!!) {
                isItemPrefetchEnabled = true
            }
            setItemViewCacheSize(50)
            setHasFixedSize(true)
        }
        // Signalled last so that queued actions see the adapter and all listeners already in
        // place.
        initCondition.signal()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
        // State is applied now and again after display() has signalled, so it is also applied once
        // the adapter is set.
        initCondition.then {
            super.onRestoreInstanceState(state)
        }
    }

    fun scrollTo(mediaId: Id) {
        initCondition.then {
            if (findViewById<RecyclerView>(R.id.recyclerView).adapter is MaicEventDetailAdapter) {
                val position =
                    (findViewById<RecyclerView>(R.id.recyclerView).adapter as MaicEventDetailAdapter).position(
                        mediaId
                    )
                // A null position means the id is not in the adapter, and then no scrolling
                // happens.
                if (position != null) {
                    findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.scrollToPosition(
                        position
                    )
                }
            }
        }
    }

    private fun updateSelection() {
        // Calls made before the signal do nothing here, but the call queued by the
        // fileSelectionFrame setter runs again after the signal.
        if (!initCondition.isSignaled) {
            return
        }

        if (binding.recyclerView.adapter is MaicEventDetailAdapter) {
            val adapter = binding.recyclerView.adapter as MaicEventDetailAdapter
            val fsf = fileSelectionFrame ?: return
            val fs = fsf.getFileSelection() ?: return
            val filesSelectedIds = fs.getSelectedFiles() ?: return
            // Converting to a HashSet removes duplicate ids before the adapter restores its
            // selection.
            adapter.restoreSelectionFrom(filesSelectedIds.toHashSet().toList())
        }
        // This is skipped when the frame, its selection or its selected files are null, because
        // those early returns leave the whole method.
        selectionChangedByFileSelectionFrame?.selectionChanged()
    }


    /**
     * This is ignored before display(), and unlike selectAll() it does not notify
     * selectionChangedByUser.
     */
    fun select(data: List<MaicMedia>) {
        if (!initCondition.isSignaled) {
            return
        }
        if (binding.recyclerView.adapter is MaicEventDetailAdapter) {
            (binding.recyclerView.adapter as MaicEventDetailAdapter).changeSelectedMedias(data)
        }
    }

    fun selectAll() {
        if (!initCondition.isSignaled) {
            return
        }
        (binding.recyclerView.adapter as? SelectableRecyclerViewAdapter)?.selectAll()
        // The user listener is notified even when the adapter does not support selection.
        selectionChangedByUser?.selectionChanged()
    }

    fun deselectAll() {
        if (!initCondition.isSignaled) {
            return
        }
        (binding.recyclerView.adapter as? SelectableRecyclerViewAdapter)?.deselectAll()
        selectionChangedByUser?.selectionChanged()
    }

    /**
     * This is true only when the adapter holds at least two items.
     */
    val canReduceImages: Boolean
        get() =
            when (val adapter = binding.recyclerView.adapter) {
                is SelectableRecyclerViewAdapter -> adapter.itemCount > 1
                else -> false
            }

    val hasPhotos: Boolean
        get() =
            when (val adapter = binding.recyclerView.adapter) {
                is SelectableRecyclerViewAdapter -> adapter.itemCount > 0
                else -> false
            }

    val hasPhotosSelected: Boolean
        get() =
            when (val adapter = binding.recyclerView.adapter) {
                is SelectableRecyclerViewAdapter -> adapter.selectedCount > 0
                else -> false
            }

    /**
     * An empty list gives false, even though its item count and selected count are both 0.
     */
    val allPhotosSelected: Boolean
        get() =
            when (val adapter = binding.recyclerView.adapter) {
                is SelectableRecyclerViewAdapter -> adapter.itemCount > 0 && adapter.itemCount == adapter.selectedCount
                else -> false
            }

    val numberOfSelectedPhotos: Int
        get() =
            when (val adapter = binding.recyclerView.adapter) {
                is SelectableRecyclerViewAdapter -> adapter.selectedCount
                else -> 0
            }

    val numberOfPhotos: Int
        get() =
            when (val adapter = binding.recyclerView.adapter) {
                is SelectableRecyclerViewAdapter -> adapter.itemCount
                else -> 0
            }

    /**
     * This has the same shape as SelectionChangedByFileSelectionFrame; only which property it is
     * assigned to tells whether a change came from the user or from the frame.
     */
    interface SelectionChangedByUser {
        fun selectionChanged()
    }

    interface SelectionChangedByFileSelectionFrame {
        fun selectionChanged()
    }

}
