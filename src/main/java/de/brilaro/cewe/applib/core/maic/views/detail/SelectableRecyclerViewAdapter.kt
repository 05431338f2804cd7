/*
 * A RecyclerView adapter base keeps the selected positions in a set and reports changes both to
 * the item views and to a SelectionListener. select first applies the listener's
 * allowedSelectionCount rules, while _select and deselect change the set itself. Batch operations
 * hold back per-item notifications and send one combined notification at the end. The attached
 * RecyclerView is remembered so each changed item's view can have isSelected set directly, with
 * notifyItemChanged as the fallback when no view is found.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.brilaro.cewe.applib.core.utils.recyclerView.ConcatAdapter
import org.slf4j.LoggerFactory

public abstract class SelectableRecyclerViewAdapter<ItemType : RecyclerView.ViewHolder> :
    RecyclerView.Adapter<ItemType>() {

    public interface SelectionListener {
        public fun selected(positions: List<Int>)
        public fun deselected(positions: List<Int>)
        public fun allowedSelectionCount(): Int

        /**
         * allowedSelectionCount may return these sentinels: unlimited (no cap), disabled (select
         * always fails) and last (single selection, where a new pick deselects all others). Any
         * other value is read as a maximum count.
         */
        public companion object SelectionCount {
            // magic constant: unlimited number of selectable items
            public const val unlimited = -1
            public const val disabled = 0
            public const val last = -2
        }
    }

    public var onSelectionListener: SelectionListener? = null
    private var recyclerView: RecyclerView? = null

    /**
     * The set holds positions local to this adapter, not item ids. Changing it directly skips all
     * view and listener notifications.
     */
    public val selected: HashSet<Int> = hashSetOf()
    public val selectedCount: Int
        get() = selected.size
    public open val selectableItemCount: Int
        get() = this.itemCount

    public fun isPositionSelected(position: Int): Boolean =
        selected.contains(position)

    public open fun isPositionSelectable(position: Int): Boolean {
        return true
    }

    /**
     * Example: if the allowed count is 3, select returns false when 3 positions are already
     * selected and proceeds to _select when 2 are. With last, every other position is deselected
     * first, with notification unless batchMode is set.
     */
    public open fun select(position: Int, batchMode: Boolean = false): Boolean {
        if (!isPositionSelectable(position)) {
            return false
        }
        val selectionCount = onSelectionListener?.allowedSelectionCount()
        when (selectionCount) {
            SelectionListener.SelectionCount.last -> {
                for (i in 0 until itemCount) {
                    if (position != i) deselect(
                        i, batchMode
                    )
                }
            }

            null, SelectionListener.SelectionCount.unlimited -> {}
            else -> {
                //Check if allowed amount is reached
                if (selectionCount == SelectionListener.SelectionCount.disabled || selectionCount as Int <= selected.size) {
                    return false
                }
            }
        }
        return _select(position, batchMode)
    }

    public fun _select(
        position: Int, batchMode: Boolean = false
    ): Boolean {
        // Negative positions are rejected, and so is a position that is already selected, which
        // returns false and sends no duplicate notification.
        if (position > -1 && !isPositionSelected(position)) {
            selected.add(position)
            if (!batchMode) notifySelectionChanged(position)
            return true
        }
        return false
    }

    public fun deselect(
        position: Int, batchMode: Boolean = false
    ): Boolean {
        val deselected = selected.remove(position)
        if (deselected && !batchMode) {
            notifySelectionChanged(position)
        }
        return deselected
    }

    /**
     * This goes through _select, so the allowed-count rules are not applied. Only positions in 0
     * until itemCount are touched, and only those whose state actually changed are passed to the
     * one notification at the end.
     */
    public fun restoreSelection(positions: List<Int>) {
        val selected = mutableListOf<Int>()
        for (i in 0 until itemCount) {
            val isDirty = if (positions.contains(i)) {
                _select(i, batchMode = true)
            } else {
                deselect(i, batchMode = true)
            }
            if (isDirty) {
                selected.add(i)
            }
        }
        notifySelectionChanged(selected)
    }

    /**
     * Unlike restoreSelection, this uses select, so the selectability check and the allowed-count
     * limit apply to each requested position.
     */
    public fun changeSelection(positions: List<Int>) {
        val selected = mutableListOf<Int>()
        for (i in 0 until itemCount) {
            val isDirty = if (positions.contains(i)) {
                select(i, batchMode = true)
            } else {
                deselect(i, batchMode = true)
            }
            if (isDirty) {
                selected.add(i)
            }
        }
        notifySelectionChanged(selected)
    }

    /**
     * Toggling notifies right away because neither call uses batch mode.
     */
    public fun toggle(position: Int): Boolean {
        return if (isPositionSelected(position)) {
            deselect(position)
        } else {
            select(position)
        }
    }

    public fun selectAll() {
        val selected = mutableListOf<Int>()
        for (i in 0 until itemCount) {
            val isSelected = select(i, batchMode = true)
            if (isSelected) {
                selected.add(i)
            }
        }
        notifySelectionChanged(selected)
    }

    public fun deselectAll() {
        val selected = mutableListOf<Int>()
        for (i in 0 until itemCount) {
            val isSelected = deselect(i, batchMode = true)
            if (isSelected) {
                selected.add(i)
            }
        }
        notifySelectionChanged(selected)
    }

    public open fun viewToSelect(holder: ItemType?): View? {
        return holder?.itemView
    }

    /**
     * The view holder is found by item id when ids are stable. Through a ConcatAdapter, the local
     * position is first mapped to the global one. When this adapter is used directly, the position
     * is used as is. Any other adapter setup is logged and gives null.
     */
    private fun findViewHolderForPosition(position: Int): ItemType? {
        val recyclerView = recyclerView ?: return null
        if (this.hasStableIds()) return recyclerView.findViewHolderForItemId(this.getItemId(position)) as? ItemType

        return when (val adapter = recyclerView.adapter) {
            is ConcatAdapter -> {
                val finalPosition = adapter.getPosition(
                    this, position
                )
                recyclerView.findViewHolderForAdapterPosition(finalPosition) as? ItemType
            }

            this -> {
                recyclerView.findViewHolderForAdapterPosition(position) as? ItemType
            }

            null -> null
            else -> {
                val logger = LoggerFactory.getLogger(this::class.java)
                logger.debug("Failed to find correct ViewHolder position provider for adapter with position $position")
                null
            }
        }
    }

    /**
     * Changed positions are split by their current state. Example: for [2, 5], where 2 is now
     * selected and 5 is not, the listener gets selected([2]) and deselected([5]). Because both
     * keys always exist in the map, both callbacks fire even when a list is empty. A visible view
     * gets isSelected set directly, and anything else is rebound through notifyItemChanged.
     */
    private fun notifySelectionChanged(changedPositions: List<Int>) {
        val selectMap = mapOf(Pair(true, mutableListOf<Int>()), Pair(false, mutableListOf<Int>()))
        changedPositions.forEach { position ->
            val isSelected = isPositionSelected(position)
            selectMap[isSelected]?.add(position)

            val vh = findViewHolderForPosition(position)
            val view = viewToSelect(vh)
            if (view != null) {
                view.isSelected = isSelected
            } else {
                notifyItemChanged(position)
            }
        }

        val selected = selectMap[true]
        if (selected != null) {
            onSelectionListener?.selected(selected)
        }

        val deselected = selectMap[false]
        if (deselected != null) {
            onSelectionListener?.deselected(deselected)
        }
    }

    private fun notifySelectionChanged(position: Int) {
        notifySelectionChanged(listOf(position))
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The reference exists only while attached. While it is null, every change falls back to
        // notifyItemChanged.
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Is used to save the current selection.
     */
    public open fun save(): Bundle {
        val bundle = Bundle()
        // The HashSet is stored as a Serializable, and restore casts it back to the same type.
        bundle.putSerializable("selected", selected)
        return bundle
    }

    /**
     * Is used to restore a previous selection.
     */
    @Suppress("UNCHECKED_CAST")
    public open fun restore(inState: Bundle?) {
        // A null bundle leaves the selection unchanged, and the cast assumes the bundle was
        // produced by save.
        inState?.let {
            val selected = it.getSerializable("selected") as HashSet<Int>
            // go through restoreSelection so that the views and the listener are notified
            restoreSelection(selected.toList())
        }
    }
}
