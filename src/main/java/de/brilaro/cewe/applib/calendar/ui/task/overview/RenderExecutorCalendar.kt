/*
 * Builds an LRU render executor that turns calendar groups into preview bitmaps and caches them in
 * temporary storage. The private Binding does the work: compute renders one group from a copy of
 * the document, scaled to fit the given maximum size. Its exists, read, write and remove methods
 * store each result under the string form of its RenderKey. valueSize reports a bitmap's byte
 * count for the executor's size accounting. The temporary storage is deleted when the executor's
 * last worker thread exits.
 */
package de.brilaro.cewe.applib.calendar.ui.task.overview

import android.content.Context
import de.brilaro.cewe.applib.core.utils.renderExecutor.BitmapStorage
import de.brilaro.cewe.applib.core.utils.renderExecutor.LRURenderExecutor
import de.brilaro.cewe.applib.core.utils.renderExecutor.TempDataSource
import de.brilaro.cewe.calendar.ProjectDocumentCalendar
import de.brilaro.cewe.grendelppm.PreviewWidget
import de.brilaro.cewe.grendelppm.PreviewWidget.RenderResult
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.util.getPlaneBounds
import de.brilaro.cewe.grendelppm.widget.WidgetGroup
import de.brilaro.cewe.grendelppm.widget.WidgetProject
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.core.math.UtilMath
import de.brilaro.lru_executor.LRUExecutor
import kotlin.math.roundToInt
import std.datasource.DataSource
import std.datasource.DataSourcePool

object RenderExecutorCalendar {
   /**
    * maxWidth and maxHeight default to 500 and are passed on unchanged as the box each rendered
    * preview is fitted into.
    */
   fun create(
      context: Context,
      dsp: DataSourcePool,
      doc: ProjectDocumentCalendar,
      maxWidth: Int = 500,
      maxHeight: Int = 500
   ): LRURenderExecutor<RenderKey, RenderResult> {
      // The same storage instance backs Binding's bitmap cache and is the one deleted in the exit
      // callback below.
      val storage = TempDataSource(context)
      val bindings: LRUExecutor.Bindings<RenderKey, RenderResult> =
         Binding(context, storage, dsp, doc, maxWidth, maxHeight)

      // the temporary bitmap storage is deleted once the last worker thread is gone
      return LRURenderExecutor.create(context, bindings)
         .apply { setOnLastWorkerThreadExit { storage.delete() } }
   }


   /**
    * Bridges LRUExecutor to the renderer and to BitmapStorage; every stored entry is named by
    * key.toString().
    */
   private class Binding(
      val context: Context,
      storage: DataSource,
      val dsp: DataSourcePool,
      val doc: ProjectDocumentCalendar,
      val maxWidth: Int = 500,
      val maxHeight: Int = 500
   ) : LRUExecutor.Bindings<RenderKey, RenderResult> {
      private val bitmapStorage = BitmapStorage(storage)

      override fun compute(key: RenderKey): RenderResult {
         // render on a copy, so the shared document is not touched
         val docCopy = ProjectDocumentCalendar.createCopy(doc)

         val group = docCopy.getGroup(key.groupId)


         // The group's single-page-cut plane bounds set both the aspect ratio of the render and
         // the area that WidgetGroup draws.
         val bounds = group.getPlaneBounds(PlaneType.SinglePageCut)
         val w = bounds.width().toDouble()
         val h = bounds.height().toDouble()

         // One scale factor is applied to both sides, so the aspect ratio is kept; for example, a
         // scale of 0.5 on 1000x800 bounds gives a 500x400 render.
         val scale = UtilMath.fitInside(w, h, maxWidth.toDouble(), maxHeight.toDouble())
         val renderWidth = (w * scale).roundToInt()
         val renderHeight = (h * scale).roundToInt()
         return PreviewWidget.renderWidget(
            context, renderWidth, renderHeight,
            WidgetProject( ImageInputDecoder(dsp),RenderMode.preview, WidgetGroup(group, bounds))
         )


      }

      /**
       * RenderKey is a data class, so its toString includes the groupId; equal keys always map to
       * the same stored entry.
       */
      override fun exists(key: RenderKey): Boolean {
         return bitmapStorage.exists(key.toString())
      }

      override fun read(key: RenderKey): RenderResult? {
         return RenderResult(bitmapStorage.read(key.toString()))
      }

      override fun write(key: RenderKey, obj: RenderResult) {
         bitmapStorage.write(key.toString(), obj.bitmap)
      }

      override fun remove(key: RenderKey) {
         bitmapStorage.remove(key.toString())
      }

      /**
       * The cache is weighed by the bitmap's allocated bytes, not by its pixel dimensions.
       */
      override fun valueSize(obj: RenderResult): Long {
         return obj.bitmap.allocationByteCount.toLong()
      }

   }

   /**
    * Equality is based only on groupId, so every render of the same group shares one cache entry
    * whatever the document's contents.
    */
   data class RenderKey(val groupId: GroupId)
}
