package de.brilaro.cewe.applib.core.ui.task.prjcheck

import android.content.Context

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.AbsViewProjectCheck
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.ViewProjectCheckWithGrendelRenderer
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.ViewProjectCheckWithLegacyRenderer
import de.brilaro.cewe.project.CWProject

import std.Procedure

object ProjectCheckDialogPPM {

    /**
     * Shows the project issues within a full screen dialog. An action button may trigger a back action
     * which is passed as onIssuesAction parameter. Typically, this is done as one possible user interaction
     * (and the other is "simply continue"), so the onSuccess callback is bound to the same behavior.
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
        showIssuesInCustomView(
            context,
            ViewProjectCheckWithLegacyRenderer(context),
            project,
            issues,
            onIssuesAction,
            onSuccess,
            onCancel
        )
    }

    /**
     * Same as showIssues but uses [ViewProjectCheckWithGrendelRenderer] instead.
     */
    @JvmStatic
    fun showIssuesWithGrendelRenderer(
        context: Context,
        project: CWProject<*>,
        issues: List<Issue>,
        onIssuesAction: Procedure<List<Issue>>?,
        onSuccess: Runnable?,
        onCancel: Runnable?
    ) {
        showIssuesInCustomView(
            context,
            ViewProjectCheckWithGrendelRenderer(context),
            project,
            issues,
            onIssuesAction,
            onSuccess,
            onCancel
        )
    }

    /**
     * Shows the project issues in the given [view] instead of the default view.
     *
     * The callbacks of the dialog itself and the view are being forwarded.
     */
    @JvmStatic
    fun showIssuesInCustomView(
        context: Context,
        view: AbsViewProjectCheck,
        project: CWProject<*>,
        issues: List<Issue>,
        onIssuesAction: Procedure<List<Issue>>?,
        onSuccess: Runnable?,
        onCancel: Runnable?,
    ) {
        // The back button only runs onCancel; unlike onNext and onEditPage, no dismiss call is
        // made here.
        val builder = UtilDialog.createFullscreen(context, view, context.getString(R.string.project_issues_title))
            .setBackButtonListener {
                onCancel?.run()
            }.create()

        // The dialog is shown first so that dlg exists for the callbacks below to dismiss it.
        val dlg = builder.show()
        view.setIssues(
            project = project,
            issues = issues,
        )
        // Without onIssuesAction, onEditPage is left as the view already had it.
        if (onIssuesAction != null) {
            view.onEditPage = Runnable {
                // The selection is read at click time, and the callback runs before the dialog is
                // dismissed.
                onIssuesAction.apply(view.selectedIssues)
                dlg.dismiss()
            }
        }

        view.onNext = Runnable {
            // A null onSuccess still closes the dialog; when given, it runs before dismiss.
            onSuccess?.run()
            dlg.dismiss()
        }
    }

}
