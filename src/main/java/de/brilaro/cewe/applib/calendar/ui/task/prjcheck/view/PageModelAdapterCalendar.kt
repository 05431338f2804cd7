/*
 * Labels each page of the project check list by its group in the calendar document, through
 * UtilCalendarPageText.
 */
package de.brilaro.cewe.applib.calendar.ui.task.prjcheck.view

import android.content.Context
import de.brilaro.cewe.applib.calendar.ui.task.util.UtilCalendarPageText
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.PageModelAdapter
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.PageModel
import de.brilaro.cewe.calendar.ProjectDocumentCalendar
import de.brilaro.cewe.project.CWProject

/**
 * Names a calendar's pages by cover and month instead of page numbers.
 */
class PageModelAdapterCalendar(context: Context, project: CWProject<*>, pages: List<PageModel>) :
    PageModelAdapter(context, project, pages) {

    override fun getPageText(page: PageModel): String? {
        // The cast needs the project's model to hold a ProjectDocumentCalendar.
        val document = project.model.get() as ProjectDocumentCalendar
        // A page without a group id gets a null label.
        return page.groupId?.let { UtilCalendarPageText.getPageText(context, document, it) }
    }
}
