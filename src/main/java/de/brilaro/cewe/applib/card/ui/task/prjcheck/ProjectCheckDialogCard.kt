/*
 * Gives the card's project check one entry point, which passes the project, the issues and the
 * three callbacks unchanged to the shared PPM dialog.
 */
package de.brilaro.cewe.applib.card.ui.task.prjcheck

import android.content.Context
import de.brilaro.cewe.applib.core.ui.task.prjcheck.ProjectCheckDialogPPM
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.project.CWProject
import std.Procedure

object ProjectCheckDialogCard {

    /**
     * Cards are drawn with the grendel renderer, like the other design products.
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
        ProjectCheckDialogPPM.showIssuesWithGrendelRenderer(context, project, issues, onIssuesAction, onSuccess, onCancel)
    }
}
