/*
 * Builds a size-bounded cache of rendered calendar style previews, keyed by style and the largest
 * size allowed. Binding tells the LRU executor how to render a missing entry, and how to store,
 * find and drop bitmaps in the given data source, using each key's string form as the stored name.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent

import android.content.Context

import de.brilaro.cewe.applib.core.utils.renderExecutor.BitmapStorage
import de.brilaro.cewe.applib.core.utils.renderExecutor.LRURenderExecutor
import de.brilaro.cewe.grendelppm.PreviewWidget
import de.brilaro.lru_executor.LRUExecutor

import std.datasource.DataSource

object RenderExecutorStyleCalendar {

    /**
     * The data class toString, which includes every field of the style, is the storage name. Any
     * change in those string forms therefore misses entries stored earlier.
     */
    data class RenderKey(val style: ModelStyleCalendar, val maxWidth: Int, val maxHeight: Int)

    fun create(context: Context, storage: DataSource): LRURenderExecutor<RenderKey, PreviewWidget.RenderResult> {
        return LRURenderExecutor.create(context, Binding(context, storage))
    }

    private class Binding(val context: Context, storage: DataSource) : LRUExecutor.Bindings<RenderKey, PreviewWidget.RenderResult> {

        private val bitmapStorage = BitmapStorage(storage)

        @Throws(InterruptedException::class)
        override fun compute(key: RenderKey): PreviewWidget.RenderResult {
            return UtilStyleCalendar.renderCalendarStyle(
                context,
                bitmapStorage.storage, key.style, key.maxWidth, key.maxHeight
            )
        }

        override fun exists(key: RenderKey): Boolean {
            return bitmapStorage.exists(key.toString())
        }

        override fun read(key: RenderKey): PreviewWidget.RenderResult {
            val bitmap = bitmapStorage.read(key.toString())
            // Only the bitmap is persisted, so a result read back carries null in place of
            // whatever else compute produced.
            return PreviewWidget.RenderResult(bitmap, null)
        }

        override fun write(key: RenderKey, obj: PreviewWidget.RenderResult) {
            bitmapStorage.write(key.toString(), obj.bitmap)
        }

        override fun remove(key: RenderKey) {
            bitmapStorage.remove(key.toString())
        }

        override fun valueSize(obj: PreviewWidget.RenderResult): Long {
            // Entries are weighed by the bitmap's allocated bytes, so large previews push others
            // out sooner.
            return obj.bitmap.allocationByteCount.toLong()
        }

    }


}
