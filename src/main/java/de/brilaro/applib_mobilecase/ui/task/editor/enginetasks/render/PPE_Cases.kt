/*
 * Renders a case project's preview into a canvas. A data source pool merged from the shared one
 * and the project's own, with the VFS cache, feeds an image decoder. PreviewWidget uses it to
 * render the project's first group to a bitmap of the requested size, and that bitmap is drawn at
 * the origin.
 */
package de.brilaro.applib_mobilecase.ui.task.editor.enginetasks.render

import android.content.Context

import com.brilaro.wdg.ICanvas

import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProductPreviewEngine
import de.brilaro.cewe.cases.CWProjectCase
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

/**
 * Renders a preview of a case project.
 */
class PPE_Cases(private val context: Context, private val project: CWProjectCase) : IProductPreviewEngine {

    override fun render(canvas: ICanvas, width: Int, height: Int) {
        render(canvas, width, height, null)
    }

    override fun render(canvas: ICanvas, width: Int, height: Int, callback: ProgressCallback<Float>?) {
        // Merging the source-manager pool with the project's pool lets ids from either one be
        // resolved during decoding.
        val dataSourcePool = DataSourcePool.merge(SM.getDSP(), project.dsPool)
        dataSourcePool.setCache(VFS.getCache())

        val preview = PreviewWidget.renderWidgetBitmapOrThrow(
                context,
                width,
                height,
                WidgetProject(
                        ImageInputDecoder(dataSourcePool),
                        RenderMode.preview,
                        WidgetGroup(project.model.get().groups.first() as Group)
                )
        )
        // The bitmap already has the target size, so it is drawn unscaled at 0,0. Anti-aliasing
        // and bitmap filtering smooth the edges.
        canvas.drawBitmap(AndroidBitmap.wrap(preview), 0f, 0f, canvas.graphics.createPaint().apply {
            setAntiAlias(true)
            setFilterBitmap(true)
        })
    }

    override fun destroy() {
    }
}
