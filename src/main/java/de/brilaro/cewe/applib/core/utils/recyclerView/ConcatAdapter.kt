/*
 * Presents several child RecyclerView adapters as one continuous list, with each child's items
 * following the previous child's. Positions are mapped in both directions by summing the
 * children's current item counts. View types are remapped through the shared, growing viewTypes
 * list, so onCreateViewHolder can send creation to the right child. Observers registered at
 * construction pass each child's change notifications on, shifted into outer positions.
 */
package de.brilaro.cewe.applib.core.utils.recyclerView

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

@Suppress("unused", "UNCHECKED_CAST")
class ConcatAdapter(vararg val adapters: RecyclerView.Adapter<*>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adds the item counts of all adapters before the given one to innerPosition; with counts 3
     * and 5, inner position 2 of the second gives 5. An adapter not in the list counts every
     * adapter.
     */
    fun getPosition(adapter: RecyclerView.Adapter<*>, innerPosition: Int) =
            adapters.takeWhile { it != adapter }.sumBy { it.itemCount } + innerPosition

    private data class ChildAdapterPosition(val adapter: RecyclerView.Adapter<*>, val innerPosition: Int)

    /**
     * Pairs each child with its start offset and returns the first child whose range ends after
     * position; with counts 3 and 5, position 4 gives the second child at inner position 1, and
     * position 8 or more gives null.
     */
    private fun getChildAdapterPosition(position: Int): ChildAdapterPosition? {
        var firstAdapterPosition = 0
        return adapters.map { adapter ->
            firstAdapterPosition to
                    adapter.also {
                        // The pair's left side is read before this increment, so it holds the
                        // child's start, not its end.
                        firstAdapterPosition += it.itemCount
                    }
        }.find { it.first + it.second.itemCount > position }?.let {
            ChildAdapterPosition(it.second, position - it.first)
        }
    }

    fun getChildAdapter(position: Int) = getChildAdapterPosition(position)?.adapter

    /**
     * Each entry is a (child index, child view type) key, and its index is the view type reported
     * to RecyclerView; keys are only ever appended, so the numbers stay stable.
     */
    private val viewTypes = mutableListOf<Pair<Int, Int>>()

    /**
     * The view type indexes a pair of the owning child's index and the child's own view type, so
     * onCreateViewHolder can pick the child; it is -1 when no child holds the position.
     */
    override fun getItemViewType(position: Int) = getChildAdapterPosition(position)?.let { child ->
        val key = adapters.indexOf(child.adapter) to child.adapter.getItemViewType(child.innerPosition)
        // Reuses an existing key's index or appends the key; the first key seen becomes 0, a new
        // one 1, and a repeat of the first gives 0 again.
        viewTypes.indexOf(key).takeIf { it >= 0 } ?: viewTypes.size.also { viewTypes.add(key) }
    } ?: -1

    /**
     * The child receives its own view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            viewTypes[viewType].let { adapters[it.first].onCreateViewHolder(parent, it.second) }

    /**
     * Positions no child covers are skipped and not bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getChildAdapterPosition(position)?.let {
            unsafeOnBindViewHolder(it.adapter, holder, it.innerPosition)
        }
    }

    override fun getItemCount() = adapters.sumBy { it.itemCount }

    /**
     * Attach and detach are passed on to every child as well.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        adapters.forEach { it.onAttachedToRecyclerView(recyclerView) }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        adapters.forEach { it.onDetachedFromRecyclerView(recyclerView) }
    }

    /**
     * Each translation calls getPosition when the notification arrives, so it uses the item counts
     * at that moment.
     */
    init {
        // forward data observer
        adapters.forEach { adapter ->
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() = notifyDataSetChanged()

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int) =
                        notifyItemRangeChanged(getPosition(adapter, positionStart), itemCount)

                override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) =
                        notifyItemRangeChanged(getPosition(adapter, positionStart), itemCount, payload)

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) =
                        notifyItemRangeRemoved(getPosition(adapter, positionStart), itemCount)

                override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) =
                        notifyItemMoved(
                                getPosition(adapter, fromPosition),
                                getPosition(adapter, toPosition))

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
                        notifyItemRangeInserted(getPosition(adapter, positionStart), itemCount)
            })
        }
    }

    companion object {

        /**
         * The cast is unchecked; the holder came from this child because view types map to child
         * indices.
         */
        private fun <T : RecyclerView.ViewHolder> unsafeOnBindViewHolder(adapter: RecyclerView.Adapter<T>, holder: RecyclerView.ViewHolder, position: Int) {
            adapter.onBindViewHolder(holder as T, position)
        }
    }
}
