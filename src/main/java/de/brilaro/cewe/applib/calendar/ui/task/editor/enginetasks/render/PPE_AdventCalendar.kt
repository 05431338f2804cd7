/*
 * Renders a preview of an advent calendar project by building a widget tree from the project's
 * first group, rendering that tree to a bitmap and drawing the bitmap onto the caller's canvas.
 * The three-argument render passes a null progress callback to the four-argument one. Image
 * sources come from the shared pool merged with the project's own pool, are given the VFS cache,
 * and are fed through an ImageInputDecoder into the WidgetProject. destroy does nothing.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.enginetasks.render

import android.content.Context

import com.brilaro.wdg.ICanvas

import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.adventcalendar.CWProjectAdventCalendar
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine
import de.brilaro.cewe.grendelppm.PreviewWidget
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.widget.WidgetGroup
import de.brilaro.cewe.grendelppm.widget.WidgetProject
import de.brilaro.core.lang.ProgressCallback
import de.brilaro.wdg.android.AndroidBitmap

import std.datasource.DataSourcePool
import std.datasource.VFS

class PPE_AdventCalendar(val context: Context, private val project: CWProjectAdventCalendar) :
    IProductPreviewEngine {

    override fun render(iCanvas: ICanvas, width: Int, height: Int) {
        render(iCanvas, width, height, null)
    }

    override fun render(
        canvas: ICanvas,
        width: Int,
        height: Int,
        progress: ProgressCallback<Float>?
    ) {
        // Merging lets images referenced by the project resolve from either the shared pool or the
        // project's own pool.
        val sources = DataSourcePool.merge(SM.getDSP(), project.dsPool)
        sources.setCache(VFS.getCache())
        val decoders = ImageInputDecoder(sources)

        val widgetProject = WidgetProject(
            imageInputDecoder = decoders,
            mode = RenderMode.previewWithOverlay,
            WidgetGroup(project.model.get().groups.first())
        )

        // render
        val bitmap = AndroidBitmap.wrap(
            PreviewWidget.renderWidgetBitmapOrThrow(
                context = context,
                width = width,
                height = height,
                widget = widgetProject
            )
        )

        // copy to canvas
        val p = canvas.graphics.createPaint()
        p.setAntiAlias(true)
        p.setFilterBitmap(true)
        canvas.drawBitmap(bitmap, 0f, 0f, p)
    }

    override fun destroy() {
    }
}
