/*
 * Adapter that shows one cell per preview element of a calendar document and renders each page
 * asynchronously through a RenderExecutorCalendar created with the adapter. modelPages is built
 * once from productPreviewElements, so each position keeps the same render key for the adapter's
 * lifetime. Construction starts a background prefetch of every key. invalidateGroup drops cached
 * renders for a group and rebinds its cells. close closes the executor. A click on a cell passes
 * its group id to ProjectActions.openEditor.
 */
package de.brilaro.cewe.applib.calendar.ui.task.overview

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.calendar.databinding.CalendarOverviewAdapterCellPageBinding
import de.brilaro.cewe.applib.calendar.ui.task.util.UtilCalendarPageText
import de.brilaro.cewe.applib.core.utils.renderExecutor.requestRenderResultByView
import de.brilaro.cewe.calendar.ProjectDocumentCalendar
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.previews.ProductPreview
import de.brilaro.core.concurrent.Forked

import java.io.Closeable

import std.datasource.DataSourcePool

class CalendarOverviewRecyclerViewAdapter(
    context: Context,
    dsp: DataSourcePool,
    val doc: ProjectDocumentCalendar,
    val maxWidth: Int,
    val maxHeight: Int,
    val projectActions: ProjectActions
) : RecyclerView.Adapter<CalendarOverviewRecyclerViewAdapter.ViewHolder>(), Closeable {


    private val renderExecutor = RenderExecutorCalendar.create(
        context = context,
        dsp = dsp,
        doc = doc,
        maxWidth = maxWidth,
        maxHeight = maxHeight
    )

    /**
     * The cast throws ClassCastException if the document does not implement ProductPreview.
     */
    private val modelPages: List<RenderExecutorCalendar.RenderKey> =
        (doc as ProductPreview).productPreviewElements
            .map { RenderExecutorCalendar.RenderKey(it.group) }

    init {
        // Prefetching on a forked task keeps construction from blocking on rendering.
        Forked.forkRunIgnoreInterrupt { renderExecutor.prefetch(modelPages) }
    }

    fun invalidateGroup(groupId: GroupId) {
        // Groups are compared by reference (===), so only the identical GroupId instance matches,
        // not an equal copy.
        modelPages.filter { it.groupId === groupId }.forEach {
            renderExecutor.invalidate(it)
            // Rebinding the cell makes onBindViewHolder request a fresh render after the cached
            // one was invalidated.
            notifyItemChanged(modelPages.indexOf(it))
        }
    }

    class ViewHolder(val binding: CalendarOverviewAdapterCellPageBinding) :
        RecyclerView.ViewHolder(binding.root)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = CalendarOverviewAdapterCellPageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        /**
         * Caps the cell image at the same bounds the render executor was created with.
         */
        binding.image.maxWidth = maxWidth
        binding.image.maxHeight = maxHeight

        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return modelPages.size
    }

    fun positionFor(id: GroupId): Int {
        var idx = -1
        // idx rises in step with index, so the result is the position of the first key holding the
        // identical id, for example 1 for id b in keys [a, b, c], and -1 if none holds it.
        modelPages.forEachIndexed { index, it ->
            idx++
            if (it.groupId === id) return idx
        }
        return -1
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pageModel = modelPages[position]
        holder.binding.run {
            val ctx = root.context
            // The listener is set again on every bind, so a recycled view opens the group of its
            // current position.
            root.setOnClickListener {
                projectActions.openEditor(pageModel.groupId)
            }

            // image
            renderCalendarPage(image, pageModel)

            // infos
            infoText.text = UtilCalendarPageText.getPageText(ctx, doc, pageModel.groupId)
        }
    }

    private fun renderCalendarPage(imageView: ImageView, key: RenderExecutorCalendar.RenderKey) {
        Forked.forkRunIgnoreInterrupt {
            // The callback sets the bitmap through main.runNow rather than directly, because the
            // request is made from a forked task.
            renderExecutor.requestRenderResultByView(imageView, key) { _, result ->
                main.runNow {
                    imageView.setImageBitmap(result.bitmap)
                }
            }
        }
    }

    override fun close() {
        renderExecutor.close()
    }


    interface ProjectActions {
        fun openEditor(group: GroupId)
    }

}
