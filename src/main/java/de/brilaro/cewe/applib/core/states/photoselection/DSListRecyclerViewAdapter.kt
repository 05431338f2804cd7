/*
 * Adapts the entries under one parent id into a RecyclerView of folder and file cells, where only
 * file cells can be selected. The constructor must run off the main thread. It queries the entries
 * once through the config's cache and manipulator, indexes them by id, finds the first file
 * position and records which positions can be selected. Binding fills each folder cell with a
 * cover, a title and a count of selected children; the count is worked out on a worker thread and
 * posted back. Binding fills each file cell with its image and selection state. Clicks toggle
 * selection by position and are passed on to weakly held signals, and the aspect-ratio and
 * row-start answers feed the layout.
 */
package de.brilaro.cewe.applib.core.states.photoselection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.databinding.PhotoSelectionFileBinding
import de.brilaro.cewe.applib.core.databinding.PhotoSelectionFolderBinding
import de.brilaro.cewe.applib.core.maic.views.detail.SelectableRecyclerViewAdapter
import de.brilaro.cewe.applib.core.utils.resourceId
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.core.concurrent.Forked
import de.brilaro.xperience_layout.ViewAspectRatioProvider
import de.brilaro.xperience_layout.XperienceParams
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import org.slf4j.LoggerFactory
import std.datasource.DTO
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.DTEntryType
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.DTPixelRotatedDimension
import std.datasource.abstractions.dao.DTRepresentatives
import std.datasource.abstractions.dao.Id

class DSListRecyclerViewAdapter(private val config: Config) : SelectableRecyclerViewAdapter<DSListRecyclerViewAdapter.ViewHolder>(),
    ViewAspectRatioProvider {


    /**
     * Snapshot of entries fetched once in init. Positions, view types and selection indices all
     * refer to this list, and the shown code never reassigns it afterwards.
     */
    var dtos: List<DTO>
        private set

    /**
     * Maps each entry id to its index in dtos so that selections stored by id can be turned into
     * positions; if an id appears twice, the later index wins.
     */
    private var positionById = HashMap<Id, Int>()

    /**
     * Positions whose view type is File; the selectable count and isPositionSelectable both read
     * from this set.
     */
    private val selectablePositions = HashSet<Int>()

    /**
     * Index of the first file entry, or null when the list holds no files; getAspectRatio and
     * isStartOfNewRow depend on it.
     */
    private var firstFilePosition: Int? = null

    override val selectableItemCount: Int
        get() = selectablePositions.size

    /**
     * Lists the children of the given parent, or of the configured parent when null, through the
     * cache with the config's pool and manipulator; folder binding calls it with a folder id to
     * look inside that folder.
     */
    fun query(parent: Id? = null): List<DTO> {
        return config.cache.list(config.pool, parent ?: config.parent, config.manipulator)
    }

    data class Config(
        val pool: DataSourcePool,
        val parent: Id,
        val cache: DSListRecyclerViewAdapterCache,
        val manipulator: DSListRecyclerViewAdapterCache.Manipulator = object : DSListRecyclerViewAdapterCache.Manipulator {
            /**
             * The default drops entries that DTOPhotoSelectionFilter rejects and sorts the rest
             * with DTOPhotoSelctionComparator; the filtered list is copied into a mutable list so
             * it can be sorted in place.
             */
            override fun manipulate(parent: Id, dtos: List<DTO>): List<DTO> {
                return dtos.filter {
                    DTOPhotoSelectionFilter.allowed(it)
                }.toMutableList().also {
                    it.sortWith(DTOPhotoSelctionComparator())
                }
            }
        }
    )

    init {
        // The initial query may block, so construction is asserted to happen off the main thread.
        main.assertNotInMain()

        dtos = query()

        dtos.forEachIndexed { index: Int, dto: DTO ->
            val id: Id = dto[DTId::class.java].get()
            positionById[id] = index

            // Only the first file position is kept; for types [Folder, Folder, File, File] it
            // becomes 2.
            if (firstFilePosition == null && getItemViewTypeFromDTO(dto) == ViewType.File.ordinal) {
                firstFilePosition = index
            }
        }

        // Second pass over the same dtos through getItemViewType; with the example above,
        // positions 2 and 3 become selectable.
        for (i in 0 until itemCount) {
            if (getItemViewType(i) == ViewType.File.ordinal){
                selectablePositions.add(i)
            }
        }
    }
    /**
     * Assigning a provider restores its top-level selected ids as positions; assigning null leaves
     * the current selection as it is.
     */
    var selectedItems: SelectedItems? = null
        set(value) {
            field = value
            value?.selectedItems()?.let {
                restoreSelection(it)
            }
        }
    /**
     * Ordinals serve as RecyclerView view type ints, so Folder=0 and File=1 must stay aligned with
     * getItemViewTypeFromDTO and the ViewType.values() lookups.
     */
    enum class ViewType {
        Folder, File
    }

    interface SelectedItems {
        /**
         * The form without a parameter feeds restoreSelection when the provider is set; the
         * per-parent form is used while binding a folder to count its selected children.
         */
        fun selectedItems(): Set<Id>?
        fun selectedItems(parent: Id): Set<Id>?
    }


    /**
     * Holds exactly one of the folder or file bindings, chosen by the view type it was created
     * for. currentId and currentPos are updated on bind and read by click listeners and async
     * callbacks to tell whether the holder has been reused.
     */
    class ViewHolder(
        view: View,
        val folder: PhotoSelectionFolderBinding? = null,
        val file: PhotoSelectionFileBinding? = null,
        var currentId: Id? = null,
        var currentPos: Int = -1,
    ) : RecyclerView.ViewHolder(view) {

    }

    interface Signals {
        fun clicked(position: Int, viewType: ViewType, dto: DTO)
        fun longPress(position: Int, viewType: ViewType, dto: DTO): Boolean
    }

    /**
     * Held weakly so the adapter does not keep the listener alive; once it is collected, clicks
     * only toggle and long presses report not handled.
     */
    var signals: WeakReference<Signals>? = null

    private val create = AtomicInteger(0)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        LoggerFactory.getLogger(DSListRecyclerViewAdapter::class.java).debug("Views created: ${create.incrementAndGet()}")
        if (viewType == ViewType.Folder.ordinal) {
            val binding = PhotoSelectionFolderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            val holder = ViewHolder(binding.root, folder = binding)
            // The listener reads holder.currentPos at click time instead of a captured position,
            // because the holder is rebound to other rows; the position is toggled before the
            // signal fires.
            binding.root.setOnClickListener {
                toggle(holder.currentPos)
                signals?.get()?.clicked(holder.currentPos, ViewType.values()[getItemViewType(holder.currentPos)], dtos[holder.currentPos])
            }

            binding.root.setOnLongClickListener {
                // Returns false when there is no listener, so the long click is not consumed.
                signals?.get()?.longPress(holder.currentPos, ViewType.values()[getItemViewType(holder.currentPos)], dtos[holder.currentPos]) ?: false
            }
            return holder
        } else {
            val binding = PhotoSelectionFileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            val holder = ViewHolder(binding.root, file = binding)
            binding.root.setOnClickListener {
                toggle(holder.currentPos)
                signals?.get()?.clicked(holder.currentPos, ViewType.values()[getItemViewType(holder.currentPos)], dtos[holder.currentPos])
            }

            binding.root.setOnLongClickListener {
                signals?.get()?.longPress(holder.currentPos, ViewType.values()[getItemViewType(holder.currentPos)], dtos[holder.currentPos]) ?: false
            }


            return holder
        }
    }


    private val bind = AtomicInteger(0)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        LoggerFactory.getLogger(DSListRecyclerViewAdapter::class.java).debug("Views bind: ${bind.incrementAndGet()}")
        holder.folder?.let { folder ->
            val dto = dtos[position]

            holder.currentPos = position

            val id = dto[DTId::class.java].get()
            holder.currentId = id

            var coverId: Id? = null
            val coverRes = dto[DTRepresentatives::class.java]
            if (coverRes.isOk()) {
                coverRes.get().firstOrNull()?.let {
                    coverId = it
                }
            }

            // The error callback may arrive after the holder is reused, so it clears the image
            // only if currentId still matches the id bound here.
            folder.imageView.setOnErrorListener {
                main.runLater {
                    if (holder.currentId != id) {
                        return@runLater
                    }
                    folder.imageView.setImageURI(null, null)
                }
            }

            // A representative that has a resourceId shows that resource after clearing any URI;
            // any other representative is loaded from its string form as a URI. Without a
            // representative, the cell shows loading until the worker supplies a fallback.
            coverId?.let {
                if (it.resourceId() != null) {
                    folder.imageView.setImageURI(null, null)
                    folder.imageView.setImageResource(it.resourceId()!!)
                } else {
                    folder.imageView.setImageURI(it.toString())
                }
            } ?: run {
                folder.imageView.setLoading()
            }

            folder.title.text = dto[DTDisplayName::class.java].getOrDefault("")

            // The badge stays hidden until the background count arrives, so a reused cell never
            // shows a stale number.
            folder.selectedCount.visibility = View.GONE

            // Counts the selected children and looks up a fallback cover off the main thread
            folder.root.viewThreads.switchThreadIgnoreInterrupt(object : Forked.Job {
                override fun run() {
                    var fallbackCover: Id? = null
                    val count = selectedItems?.selectedItems(id)?.size ?: 0

                    // Ids listed by skipFolderQuery skip the child query, so they get no fallback
                    // cover, but the count is still applied.
                    if (DSListRecyclerViewAdapterConstants.skipFolderQuery().contains(id).not()) {
                        try {

                            val allDtos = query(id).toHashSet()
                            if (coverId == null) {
                                try {
                                    // The fallback is the first Regular entry found in a HashSet,
                                    // so which child is picked does not follow the list order.
                                    fallbackCover = allDtos.firstOrNull { dto ->
                                        dto[DTEntryType::class.java].getOrNull() == DTEntryType.EntryType.Regular
                                    }?.let {
                                        it[DTId::class.java].get()
                                    }
                                } catch (t: Throwable) {
                                    LoggerFactory.getLogger(DSListRecyclerViewAdapter::class.java).error("cover", t)
                                }
                            }
                        } catch (t: Throwable) {
                            LoggerFactory.getLogger(DSListRecyclerViewAdapter::class.java).error("Query Childs", t)
                        }
                    }

                    // Results are applied on the view's thread only if the holder still shows this
                    // folder; otherwise they are dropped.
                    folder.root.post {
                        if (holder.currentId != id) {
                            return@post
                        }
                        if (coverId == null) {
                            fallbackCover?.let {
                                folder.imageView.setImageURI(it.toString())
                            } ?: run {
                                folder.imageView.setImageURI(null, null)
                            }

                        }
                        // The label is capped: 1200 shows ">999", and 0 hides the badge.
                        folder.selectedCount.text = if (count > 999) ">999" else count.toString()
                        folder.selectedCount.visibility = if (count > 0) View.VISIBLE else View.GONE
                    }
                }

            })
        }

        holder.file?.let { file ->
            (file.root.layoutParams as? XperienceParams)?.apply {
                setStartsNewLine(isStartOfNewRow(position))
            }

            val dto = dtos[position]

            holder.currentPos = position

            val id = dto[DTId::class.java].get()

            // The image is reloaded only when the holder's id changed, so rebinding the same
            // entry, for example after a selection change, keeps the loaded image.
            if (holder.currentId != id) {
                holder.currentId = id
                file.imageView.setImageURI(id.toString())
            }

            // The icon's selected state mirrors the base adapter's selection for this position.
            file.selectionIcon.isSelected = isPositionSelected(position)

        }
    }


    private val recycle = AtomicInteger(0)
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        LoggerFactory.getLogger(DSListRecyclerViewAdapter::class.java).debug("Views recycled: ${recycle.incrementAndGet()}")
    }

    override fun getItemCount(): Int {
        return dtos.size
    }

    /**
     * Entries whose type cannot be read, or whose type is anything but Directory, are treated as
     * File; only Directory yields Folder.
     */
    fun getItemViewTypeFromDTO(dto: DTO): Int {
        val result = dto[DTEntryType::class.java]
        if (result.hasErr()) {
            return ViewType.File.ordinal
        }
        return when (result.get()) {
            DTEntryType.EntryType.Regular -> {
                ViewType.File.ordinal
            }

            DTEntryType.EntryType.Directory -> {
                ViewType.Folder.ordinal
            }

            else -> {
                ViewType.File.ordinal
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val dto = dtos[position]
        return getItemViewTypeFromDTO(dto)
    }

    /**
     * Only file holders expose a view for selection state; folder holders return null.
     */
    override fun viewToSelect(holder: ViewHolder?): View? {
        return if (holder?.file != null) {
            return holder.file.selectionIcon
        } else {
            null
        }
    }

    override fun isPositionSelectable(position: Int): Boolean {
        return selectablePositions.contains(position)
    }

    /**
     * Returns null for positions at or past the end of the list instead of throwing.
     */
    fun dto(position: Int): DTO? {
        if (dtos.size <= position) {
            return null
        }
        return dtos.get(position)
    }

    /**
     * Ids not present in this list are dropped before the positions are handed to the base
     * adapter.
     */
    fun restoreSelection(ids: Set<Id>) {
        restoreSelection(ids.map { positionById[it] }.filterNotNull())
    }

    fun changeSelection(ids: Set<Id>) {
        changeSelection(ids.map { positionById[it] }.filterNotNull())
    }

    /**
     * Entries before the first file are square. Files use height over width, so 4000 wide by 3000
     * high gives 0.75, and missing dimensions also give 0.75. When the list has no files, every
     * position returns 1.
     */
    override fun getAspectRatio(position: Int): Float {
        firstFilePosition?.let {
            if (position < it){
                return 1f
            }
            return dtos[position][DTPixelRotatedDimension::class.java].getOrNull()?.let {
                it.height.toFloat() / it.width.toFloat()
            } ?: 0.75f
        }
        return 1f
    }

    /**
     * Only the first file position starts a new row, and not when it sits at position 0; with two
     * folders followed by files, position 2 returns true.
     */
    override fun isStartOfNewRow(position: Int): Boolean {
        return firstFilePosition?.let {
            position != 0 && position == it
        } ?: false
    }

}
