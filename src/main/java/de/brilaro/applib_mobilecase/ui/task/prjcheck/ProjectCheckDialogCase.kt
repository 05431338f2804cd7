/*
 * Gives callers one static entry point for the project-check issues dialog by passing every
 * argument unchanged to ProjectCheckDialogPPM, whose renderer then shows the dialog; the factory,
 * confirm and abort callbacks may be null.
 */
package de.brilaro.applib_mobilecase.ui.task.prjcheck

import android.content.Context
import de.brilaro.cewe.applib.core.ui.task.prjcheck.ProjectCheckDialogPPM
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.project.CWProject
import std.Procedure

object ProjectCheckDialogCase {

    /**
     * JvmStatic lets Java callers invoke showIssues directly on the class, without going through
     * INSTANCE.
     */
    @JvmStatic
    fun showIssues(
        context: Context,
        project: CWProject<*>,
        issues: List<Issue>,
        changeQualifyStringFactory: Procedure<List<Issue>>?,
        onConfirm: Runnable?,
        onAbort: Runnable?
    ) {
        ProjectCheckDialogPPM.showIssuesWithGrendelRenderer(
            context,
            project,
            issues,
            changeQualifyStringFactory,
            onConfirm,
            onAbort
        )
    }
}
