/*
 * Renders a preview image of one page group of the project for the check screen. showPreview picks
 * the group and the plane from the state. It builds a WidgetProject over a data source pool merged
 * from the global pool and the project's pool, and renders it at the requested size inside
 * WaitingDialog.forRunnable. The bitmap is then handed to viewThreads.main, which sets it on
 * viewPreview.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view

import android.content.Context
import android.util.AttributeSet

import de.brilaro.android.core.ui.dialogs.WaitingDialog
import de.brilaro.android.sourcemanager.SM
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.ProjectCheckState
import de.brilaro.cewe.applib.core.utils.viewThreads
import de.brilaro.cewe.grendelppm.PreviewWidget
import de.brilaro.cewe.grendelppm.context.decoder.ImageInputDecoder
import de.brilaro.cewe.grendelppm.context.style.RenderMode
import de.brilaro.cewe.grendelppm.util.getPlaneBounds
import de.brilaro.cewe.grendelppm.widget.WidgetGroup
import de.brilaro.cewe.grendelppm.widget.WidgetProject
import de.brilaro.cewe.wdyppm.v1.PlaneType
import de.brilaro.cewe.wdyppm.v1.ProjectDocument

import std.datasource.DataSourcePool
import std.datasource.VFS

/**
 * A view to preview the project by rendering a single page using grendelppm.
 */
class ViewProjectCheckWithGrendelRenderer
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AbsViewProjectCheck(context, attrs, defStyleAttr) {

    override fun showPreview(state: ProjectCheckState, width: Int, height: Int) {
        // The cast assumes the project model is a ProjectDocument, so any other type throws
        // ClassCastException.
        val doc = state.project.model.get() as ProjectDocument
        // fall back to the first group if the current page has no resolvable group
        val grp = state.currentPage?.groupId?.let { doc.getGroup(it) } ?: doc.groups.firstOrNull()
        // Without a current page or plane, PlaneType.SinglePageCut is used.
        val plane = state.currentPage?.plane?.id ?: PlaneType.SinglePageCut

        // When there is no group at all, nothing is rendered and viewPreview keeps its previous
        // image.
        if(grp != null) {
            WaitingDialog.forRunnable(context,false,null, Runnable {
                val dsp = DataSourcePool.merge(SM.getDSP(), state.project.dsPool)
                dsp.setCache(VFS.getCache())

                val ctx = context
                val dec = ImageInputDecoder(dsp, true)
                val style = RenderMode.preview
                // The bounds of the chosen plane within the group set the area that is rendered
                // into width by height pixels.
                val bounds = grp.getPlaneBounds(plane)
                val widget = WidgetProject(dec, style, WidgetGroup(grp, bounds))
                val render = PreviewWidget.renderWidget(ctx, width, height, widget)

                val bmp = render.bitmap

                viewThreads.main(Runnable {
                    viewPreview.setImageBitmap(bmp)
                })
            })
        }
    }
}
