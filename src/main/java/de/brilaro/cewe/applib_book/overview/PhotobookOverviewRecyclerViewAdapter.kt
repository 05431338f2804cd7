/*
 * Shows a photobook's pages as a vertical list of rows. The first and last pages appear alone, and
 * every other row pairs two consecutive pages. At construction the document's preview elements
 * become a list of RenderKeys. That list fixes the row layout and keys an LRU render executor
 * shared by every page view; the keys are prefetched at once. Clicks reach the host through the
 * projectActions supplier, and close releases the executor.
 */
package de.brilaro.cewe.applib_book.overview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.book.databinding.PhotobookDoublepageStandaloneBinding
import de.brilaro.cewe.applib.core.utils.renderExecutor.LRURenderExecutor
import de.brilaro.cewe.applib_book.overview.RenderExecutorPhotobook.RenderKey
import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.grendelppm.PreviewWidget
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.wdyppm.v1.previews.ProductPreview
import de.brilaro.core.concurrent.Forked

import java.io.Closeable

import std.datasource.DataSourcePool

/**
 * The PhotobookOverviewRecyclerViewAdapter is the adapter which is used to display the pages of a
 * photobook. It only receives a ProjectDocumentBook.
 */
class PhotobookOverviewRecyclerViewAdapter(context: Context, dsp: DataSourcePool,
                                           var doc: ProjectDocumentBook,
                                           val maxWidth: Int,
                                           val hardCover: Boolean,
                                           val layFlat: Boolean
) : RecyclerView.Adapter<PhotobookOverviewRecyclerViewAdapter.ViewHolder>(), Closeable {
    val renderExecutor: LRURenderExecutor<RenderKey, PreviewWidget.RenderResult> = RenderExecutorPhotobook.create(context, dsp, doc)
    /**
     * Holds one key per preview element, in preview order, with rightSide true for RightPageCut
     * planes. It is computed once, so updateDocument changes neither the row count nor the row
     * order.
     */
    private val modelPages = (doc as ProductPreview).productPreviewElements.map { RenderKey(it.group, it.plane == PlaneType.RightPageCut, doc.getGroup(it.group).hashCode()) }
    /**
     * This is read at click time, not bind time, so the host may set it later. A null supplier or
     * a null result makes the click do nothing.
     */
    var projectActions: (() -> ProjectActions?)? = null


    init {
        // Prefetching all keys is handed to a forked job instead of running inside the
        // constructor.
        Forked.forkRunIgnoreInterrupt(Forked.Job {
            renderExecutor.prefetch(modelPages)
        })
    }

    fun invalidateGroup(groupId: GroupId) {
        modelPages.filter { it.groupId == groupId }.forEach {
            renderExecutor.invalidate(it)
            // Maps a key index to its row. Index 0 is row 0; otherwise the row is (index + 1) / 2,
            // so indexes 1 and 2 give row 1.
            notifyItemChanged(modelPages.indexOf(it).let { index -> if (index == 0) 0 else (index + 1) / 2 })
        }
    }

    fun updateDocument(document: ProjectDocumentBook) {
        // This lock is shared with onBindViewHolder, so a bind never reads groups from one
        // document while the render binding already holds another.
        synchronized(this) {
            doc = document
            (renderExecutor.bindings as RenderExecutorPhotobook.BindingPhotobook).updateDocument(doc)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = PhotobookDoublepageStandaloneBinding.inflate(inflater, parent, false)
        binding.photobookOverviewLeft.renderExecutor = this.renderExecutor
        binding.photobookOverviewRight.renderExecutor = this.renderExecutor
        return ViewHolder(binding)
    }

    /**
     * The first and last keys take a row each, and the rest go two per row. For example, 10 keys
     * give (10 - 2) / 2 + 2 = 6 rows.
     */
    override fun getItemCount(): Int = (modelPages.size - 2) / 2 + 2

    fun positionFor(id: GroupId?): Int = id?.logicalPageNumber ?: 0

    fun adapterPositionToInternal(adapterPosition: Int): Int {
        // Row p (p ≥ 1) starts at key 2p - 1, so row 3 shows keys 5 and 6.
        return if (adapterPosition == 0) adapterPosition else ((adapterPosition - 1) * 2 + 1)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // internalPosition is the position where the model starts on
        val internalPosition = adapterPositionToInternal(position)
        val left = modelPages[internalPosition]
        // These rows show only the left view. With 10 keys, the last row (row 5) starts at key 9
        // and has no partner.
        val isFirstOrLastPage = position == 0 || position == itemCount - 1

        synchronized(this) {
            val leftGroup = doc.getGroup(left.groupId)

            holder.view.photobookOverviewLeft.setModel(leftGroup, left.rightSide,
                    left.groupId != GroupId.DoublePage0,layFlat,hardCover,false)

            holder.view.photobookOverviewLeft.setPreviewWidth(maxWidth)
            holder.view.photobookOverviewLeft.setOnClickListener { projectActions?.invoke()?.openEditor(left.groupId) }


            if (isFirstOrLastPage) {
                // The right view is hidden explicitly because a recycled holder may still show a
                // page from a paired row; the else branch makes it visible again.
                holder.view.photobookOverviewRight.visibility = View.GONE
            } else {
                val right = modelPages[internalPosition + 1]
                val rightGroup = doc.getGroup(right.groupId)

                // A right page whose group has a Spawn plane is passed false for the third
                // setModel flag, except when it sits beside DoublePage0.
                val singlePager = rightGroup.hasPlane(PlaneType.Spawn) && left.groupId != GroupId.DoublePage0
                holder.view.photobookOverviewRight.visibility = View.VISIBLE
                holder.view.photobookOverviewRight.setModel(rightGroup, right.rightSide, !singlePager,layFlat,hardCover,false)
                holder.view.photobookOverviewRight.setPreviewWidth(maxWidth)
                holder.view.photobookOverviewRight.setOnClickListener { projectActions?.invoke()?.openEditor(right.groupId) }

            }
        }

        // apply margins to the pager so they y-center inside; this must be done every time because
        // of the recycling approach: just never assume previous bindings of that view
        run {
            val v = holder.view.root
            val lp: ViewGroup.MarginLayoutParams = v.layoutParams as ViewGroup.MarginLayoutParams
            val res = v.context
            val margin = res.resources.getDimensionPixelSize(R.dimen.defaultPadding)
            // Only the first row gets the larger top margin, and only the last row gets the larger
            // bottom margin; all other rows use defaultPadding.
            if (internalPosition == 0) {
                lp.topMargin = res.resources.getDimensionPixelSize(R.dimen.photobook_overview_top_margin)
            } else {
                lp.topMargin = margin
            }
            if (position == itemCount - 1) {
                lp.bottomMargin = res.resources.getDimensionPixelSize(R.dimen.photobook_overview_bottom_margin)
            } else {
                lp.bottomMargin = margin
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0 || position == modelPages.size - 1) {
            return 0
        }
        return 1
    }

    class ViewHolder(val view: PhotobookDoublepageStandaloneBinding) : RecyclerView.ViewHolder(view.root)

    /**
     * Returns the group of the row's left page, or its only page.
     */
    fun getGroupId(adapterPosition: Int): GroupId {
        return modelPages[adapterPositionToInternal(adapterPosition)].groupId
    }

    /**
     * Owners call this to release the render executor shared by all page views.
     */
    override fun close() {
        renderExecutor.close()
    }

    /**
     * Only openEditor is called by this adapter, from page clicks.
     */
    interface ProjectActions {
        fun movePage(from: GroupId, target: GroupId, onDone: Runnable)
        fun openEditor(groupId: GroupId)
    }
}
