/*
 * Lists media in a RecyclerView, ordered by ascending timestamp and fixed at construction time.
 * Two maps link each media to its position and back. The selectable superclass tracks selection by
 * position, so the media-based methods translate media or ids into positions before calling it.
 * Each bind attaches click and long-click handlers that forward to the optional listeners.
 */
package de.brilaro.cewe.applib.core.maic.views.detail

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.brilaro.cewe.applib.core.maic.service.model.MaicMedia
import std.datasource.abstractions.dao.Id

class MaicEventDetailAdapter(data: List<MaicMedia>) :
    SelectableRecyclerViewAdapter<MaicEventDetailAdapter.ViewHolder>() {

    class ViewHolder(val cell: MaicEventDetailCell) : RecyclerView.ViewHolder(cell)

    /**
     * If two media are equal, this map keeps only the later index, while byPosition keeps both
     * entries.
     */
    private val byData: HashMap<MaicMedia, Int> = HashMap()
    private val byPosition: HashMap<Int, MaicMedia> = HashMap()

    fun interface OnClickerListener {
        fun onClick(holder: ViewHolder)
    }

    fun interface OnLongClickListener {
        fun onLongClick(holder: ViewHolder, position: Int): Boolean
    }

    private var onClickListener: OnClickerListener? = null
    private var onLongClickerListener: OnLongClickListener? = null

    var OnClickListener
        get() = onClickListener
        set(value) {
            onClickListener = value
        }

    var OnLongClickerListener
        get() = onLongClickerListener
        set(value) {
            onLongClickerListener = value
        }

    init {
        // Ids can be stable because positions never change after init; getItemId returns the
        // position itself.
        setHasStableIds(true)
        // Timestamps 30, 10 and 20 become positions 2, 0 and 1.
        data.sortedBy { it.timestamp }.forEachIndexed { index, media ->
            byData[media] = index
            byPosition[index] = media
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val cell = MaicEventDetailCell(parent.context)
        return ViewHolder(cell)
    }

    override fun getItemCount(): Int {
        return byPosition.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every position from 0 up to itemCount has an entry, so the non-null assertion holds for
        // positions RecyclerView asks about.
        val media = byPosition[position]!!
        holder.cell.display(media)
        holder.cell.isSelected = isPositionSelected(position)
        // Handlers are reattached on each bind so a recycled holder never reports a stale
        // position.
        holder.cell.setOnClickListener {
            onClickListener?.onClick(holder)
        }
        holder.cell.setOnLongClickListener {
            // Returns false when no listener is set, which leaves the long press unconsumed.
            onLongClickerListener?.onLongClick(holder, position) ?: false
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Both return false for media the adapter does not hold; otherwise they return the superclass
     * result for that position.
     */
    fun select(media: MaicMedia) = byData[media]?.run { select(this) } ?: false
    fun deselect(media: MaicMedia) = byData[media]?.run { deselect(this) } ?: false


    fun changeSelectedMedias(medias: List<MaicMedia>) {
        // Media not in this adapter are silently dropped before the selection changes.
        medias.mapNotNull { media -> byData[media] }.run { changeSelection(this) }

    }

    fun media(position: Int): MaicMedia? {
        return byPosition[position]
    }

    /**
     * Scans every key, and the result follows HashMap order, not display order.
     */
    fun medias(ids: List<Id>) = byData.keys.filter { m -> ids.contains(m.id) }
    fun restoreSelectionFrom(ids: List<Id>) {
        medias(ids).mapNotNull { byData[it] }.run {
            restoreSelection(this)
        }
    }

    /**
     * Returns null when no media has this id.
     */
    fun position(id: Id): Int? {
        return byData.keys.firstOrNull { it.id == id }?.run { byData[this] }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // Puts the image back into its loading state so a reused cell does not briefly show the
        // previous image.
        holder.cell.setLoading()
    }
}
