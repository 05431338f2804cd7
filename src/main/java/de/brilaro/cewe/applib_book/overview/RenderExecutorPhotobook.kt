/*
 * Builds an LRU render executor that draws preview bitmaps of single left or right pages of a
 * photobook document and keeps them in temporary storage. create wraps a TempDataSource in
 * BitmapStorage through BindingPhotobook, and deletes that storage when the last worker thread
 * exits. The bindings render a page in compute from a copy of the current document. They store,
 * look up and drop bitmaps under the key's uri, and report each entry's size in bytes.
 */
package de.brilaro.cewe.applib_book.overview

import android.content.Context

import de.brilaro.cewe.applib.core.utils.renderExecutor.BitmapStorage
import de.brilaro.cewe.applib.core.utils.renderExecutor.LRURenderExecutor
import de.brilaro.cewe.applib.core.utils.renderExecutor.TempDataSource
import de.brilaro.cewe.book.ProjectDocumentBook
import de.brilaro.cewe.grendelppm.PreviewWidget
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.util.getPlaneBounds
import de.brilaro.cewe.grendelppm.widget.WidgetGroup
import de.brilaro.cewe.grendelppm.widget.WidgetProject
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.core.math.UtilMath
import de.brilaro.lru_executor.LRUExecutor

import std.datasource.DataSource
import std.datasource.DataSourcePool

import kotlin.math.roundToInt

object RenderExecutorPhotobook {
    fun create(
        context: Context,
        dsp: DataSourcePool,
        doc: ProjectDocumentBook,
        minImageSizeXY: IntArray = intArrayOf(500, 500)
    ): LRURenderExecutor<RenderKey, PreviewWidget.RenderResult> {
        val ds = TempDataSource(context)
        val renderer = LRURenderExecutor.create(
            context,
            BindingPhotobook(context, ds, dsp, doc, minImageSizeXY)
        )
        // Drop the temporary bitmap cache once the last worker thread has finished.
        renderer.setOnLastWorkerThreadExit(ds::delete)
        return renderer
    }

    data class RenderKey(
        val groupId: GroupId,
        val rightSide: Boolean,
        val groupHash: Int
    ) {
        /**
         * Joins all three fields, so two keys that differ only in groupHash use separate storage
         * entries.
         */
        val uri: String = "RK:${groupId}:${rightSide}:${groupHash}"
        /**
         * For example, logicalPageNumber 3 gives 5 on the right side and 4 on the left.
         */
        val pageNumber: Int = (groupId.logicalPageNumber - 1) * 2 + if (rightSide) 1 else 0
    }

    class BindingPhotobook(
        val context: Context,
        storage: DataSource,
        val dsp: DataSourcePool,
        var doc: ProjectDocumentBook,
        val minImageSizeXY: IntArray
    ) : LRUExecutor.Bindings<RenderKey, PreviewWidget.RenderResult> {
        private val bitmapStorage: BitmapStorage = BitmapStorage(storage)

        /**
         * Only later compute calls see the new document; bitmaps already stored stay under their
         * existing uris.
         */
        fun updateDocument(document: ProjectDocumentBook) {
            this.doc = document
        }

        override fun compute(key: RenderKey): PreviewWidget.RenderResult {
            // The group and bounds below are read from this copy, not from the shared doc field.
            val put = ProjectDocumentBook.createCopy(doc)
            val group = put.getGroup(key.groupId)
            val bounds = group.getPlaneBounds(if (key.rightSide) PlaneType.RightPageCut else PlaneType.LeftPageCut)
            // Height and width of the minimum size are passed from index 1 and then index 0.
            val scale = UtilMath.fitOutside(
                bounds.width().toDouble(),
                bounds.height().toDouble(),
                minImageSizeXY[1].toDouble(),
                minImageSizeXY[0].toDouble()
            )
            // For example, bounds of 1000 by 800 and a scale of 0.625 give a 625 by 500 bitmap.
            val w = (bounds.width() * scale).roundToInt()
            val h = (bounds.height() * scale).roundToInt()
            val widgetGroup = WidgetGroup(group, bounds)
            val widgetProject = WidgetProject(ImageInputDecoder(dsp), RenderMode.preview, widgetGroup)
            return PreviewWidget.renderWidget(context, w, h, widgetProject)
        }

        override fun exists(key: RenderKey): Boolean {
            return bitmapStorage.exists(key.uri)
        }

        override fun read(key: RenderKey): PreviewWidget.RenderResult {
            val bmp = bitmapStorage.read(key.uri)
            // Only the bitmap is stored, so the second field of a result read back is always null.
            return PreviewWidget.RenderResult(bmp, null)
        }

        override fun write(key: RenderKey, obj: PreviewWidget.RenderResult) {
            bitmapStorage.write(key.uri, obj.bitmap)
        }

        override fun remove(key: RenderKey) {
            bitmapStorage.remove(key.uri)
        }

        override fun valueSize(obj: PreviewWidget.RenderResult): Long {
            // Uses the bitmap's allocated bytes as the entry's weight.
            return obj.bitmap.allocationByteCount.toLong()
        }

    }

}
