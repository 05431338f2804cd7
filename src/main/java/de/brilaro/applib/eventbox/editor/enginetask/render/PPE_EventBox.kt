/*
 * Renders an event-box project preview onto a wdg canvas. A merged data-source pool with the VFS
 * cache feeds an image decoder. A WidgetProject built from the model's first group is rendered to
 * a bitmap of the requested size, which is then drawn at the canvas origin.
 */
package de.brilaro.applib.eventbox.editor.enginetask.render

import android.content.Context

import com.brilaro.wdg.ICanvas
import com.brilaro.wdg.IPaint

import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine
import de.brilaro.cewe.event_box.CWProjectEventBox
import de.brilaro.cewe.grendelppm.PreviewWidget
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.widget.WidgetGroup
import de.brilaro.cewe.grendelppm.widget.WidgetProject
import de.brilaro.cewe.wdyppm.v1.Group
import de.brilaro.core.lang.ProgressCallback
import de.brilaro.wdg.android.AndroidBitmap

import std.datasource.DataSourcePool
import std.datasource.VFS

class PPE_EventBox(private val context: Context,
					private val project:  CWProjectEventBox) :
            IProductPreviewEngine
{
    /**
     * Renders the preview of the project into the given canvas at width x height.
     */
    override fun render(iCanvas: ICanvas, width: Int, height: Int) {
      render(canvas = iCanvas, width = width, height = height, callback=null)

    }


    override fun render(canvas: ICanvas, width: Int, height: Int, callback: ProgressCallback<Float>?) {

        // Combines the global pool with the project's pool so images from either can be decoded.
        val pool = DataSourcePool.merge(SM.getDSP(), project.dsPool);
        pool.setCache(VFS.getCache());
        // Only the first group is rendered; first() throws if the model has no groups.
        val wg= WidgetGroup(project.model.get().groups.first() as Group)
        val r = PreviewWidget.renderWidgetBitmapOrThrow(context,
                width,
                height,
                WidgetProject(ImageInputDecoder(pool), RenderMode.previewWithOverlay,
                        wg
                        ))
        // The !! makes a null wrap result fail here with an exception instead of drawing nothing.
        AndroidBitmap.wrap(r)!!.let {
            val pp: IPaint = canvas.graphics.createPaint()
            pp.setAntiAlias(true)
            // Smooths the bitmap when the canvas transform scales it; the bitmap already matches
            // width x height.
            pp.setFilterBitmap(true)
            // actual render
            canvas.drawBitmap(it, 0f, 0f, pp)
        }

    }

    /**
     * Nothing to release.
     */
    override fun destroy() {
         
    }
}
