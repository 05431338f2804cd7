/*
 * Calendar version of the project-check view: it keeps all rendering from
 * ViewProjectCheckWithLegacyRenderer and only supplies PageModelAdapterCalendar as the adapter for
 * the page models it is given.
 */
package de.brilaro.cewe.applib.calendar.ui.task.prjcheck.view

import android.content.Context
import android.util.AttributeSet
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PageModelAdapter
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.ViewProjectCheckWithLegacyRenderer
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.PageModel
import de.brilaro.cewe.project.CWProject

class ViewProjectCheckCalendar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ViewProjectCheckWithLegacyRenderer(context, attrs, defStyleAttr) {

    /**
     * Each call builds a new calendar adapter bound to this view's context, the given project and
     * its pages.
     */
    override fun createPageModelAdapter(project: CWProject<*>, pages: List<PageModel>): PageModelAdapter {
        return PageModelAdapterCalendar(context, project, pages)
    }

}
