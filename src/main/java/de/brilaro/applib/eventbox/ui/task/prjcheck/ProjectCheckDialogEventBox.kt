/*
 * Gives event-box code one entry point for the project check dialog. It passes every argument
 * unchanged to ProjectCheckDialogPPM.showIssuesWithGrendelRenderer and adds no behaviour of its
 * own.
 */
package de.brilaro.applib.eventbox.ui.task.prjcheck

import android.content.Context

import de.brilaro.cewe.applib.core.ui.task.prjcheck.ProjectCheckDialogPPM
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.project.CWProject

import std.Procedure

object ProjectCheckDialogEventBox {
	@JvmStatic
	fun showIssues(
		context: Context,
		project: CWProject<*>,
		issues: List<Issue>,
		procedureList: Procedure<List<Issue>>?,
		okRunnable: Runnable?,
		cancelRunnable: Runnable?
	) {
		ProjectCheckDialogPPM.showIssuesWithGrendelRenderer(context, project, issues, procedureList, okRunnable, cancelRunnable)
	}
}
