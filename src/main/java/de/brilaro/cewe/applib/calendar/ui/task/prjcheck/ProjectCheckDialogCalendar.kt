/*
 * Opens the shared PPM project check dialog with a calendar view for the issue list. The project,
 * the issues and the callbacks pass through unchanged, and each callback may be null.
 */
package de.brilaro.cewe.applib.calendar.ui.task.prjcheck

import android.content.Context
import de.brilaro.cewe.applib.calendar.ui.task.prjcheck.view.ViewProjectCheckCalendar
import de.brilaro.cewe.applib.core.ui.task.prjcheck.ProjectCheckDialogPPM
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.project.CWProject
import std.Procedure

object ProjectCheckDialogCalendar {

    /**
     * The PPM dialog with the calendar's view, which names pages by month.
     */
    @JvmStatic
    fun showIssues(
        context: Context,
        project: CWProject<*>,
        issues: List<Issue>,
        onIssuesAction: Procedure<List<Issue>>?,
        onSuccess: Runnable?,
        onCancel: Runnable?
    ) {
        ProjectCheckDialogPPM.showIssuesInCustomView(
            context,
            ViewProjectCheckCalendar(context),
            project,
            issues,
            onIssuesAction,
            onSuccess,
            onCancel
        )
    }
}
