/*
 * Turns the issues from a project check into at most one dialog, or into a direct onSuccess call
 * when none of them matter here. The cases are checked in a fixed order: empty project, then
 * access denied, then file not found, then low resolution. Only the first match is handled. Every
 * dialog goes through showMessage, which builds a cancelable dialog with one button. That button
 * dismisses the dialog before running its callback, and onCancel runs only from the dismiss
 * listener.
 */
package de.brilaro.cewe.applib.print.ui.task.prjcheck

import android.content.Context
import de.brilaro.android.core.ui.dialogs.Dialog
import de.brilaro.android.core.ui.dialogs.Dlg
import de.brilaro.android.core.ui.dialogs.OnClickListener
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.ProjectEmptyIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.UtilIssue
import de.brilaro.cewe.applib.print.R
import de.brilaro.cewe.applib.print.ui.task.prjcheck.issues.PrintLowResolutionIssue
import std.Procedure

object ProjectCheckDialogPrints {
    private fun showMessage(
        context: Context,
        message: String,
        buttonText: String,
        onButton: Runnable?,
        onCancel: Runnable?
    ) {
        Dlg.buildMessage(context).setCancelable(true).setMessage(message)
            .addButton(buttonText, object : OnClickListener {
                override fun onClick(dlg: Dialog<*>) {
                    dlg.dismiss()
                    onButton?.run()
                }
            })
            .setOnDismissListener(object : Dialog.ListenerOnDismiss<Dialog<*>> {
                override fun onDismiss(
                    dlg: Dialog<*>?,
                    back: Boolean
                ) {
                    // Only a dismissal by the user counts as cancel
                    if (back) onCancel?.run()
                }
            }).create().show()
    }

    @JvmStatic
    fun showIssues(
        context: Context,
        issues: List<Issue>,
        onIssuesAction: Procedure<List<Issue>>?,
        onSuccess: Runnable?, onCancel: Runnable?
    ) {
        // An empty project outranks all other issues. Both the button and cancel run onCancel, so
        // the user can only abort.
        if (issues.any { it is ProjectEmptyIssue }) {
            showMessage(
                context,
                context.getString(R.string.check_empty_project),
                context.getString(R.string.button_okay),
                onCancel, onCancel
            )
        } else if (issues.any { UtilIssue.isIssueAccessDeniedError(it) }) {
            val issuesMissing = issues.filter { UtilIssue.isIssueAccessDeniedError(it) }
            // The count is used twice: once to pick the plural form and once as the format
            // argument. For example, 3 denied files select the plural text and insert 3.
            val message = context.resources.getQuantityString(
                R.plurals.pb_check_files_could_not_access,
                issuesMissing.size,
                issuesMissing.size
            )
            // onIssuesAction runs only when the button is pressed. This branch never calls
            // onSuccess.
            showMessage(context, message, context.getString(R.string.button_ok), {
                onIssuesAction?.apply(issuesMissing)
            }, onCancel)
        } else if (issues.any { UtilIssue.isIssueFileNotFoundError(it) }) {
            val issuesMissing = issues.filter { UtilIssue.isIssueFileNotFoundError(it) }
            showMessage(
                context,
                context.getString(R.string.check_missing_remove_nocount),
                context.getString(R.string.button_okay),
                {
                    // In this case, we really have to do something
                    onIssuesAction?.apply(issuesMissing)
                },
                onCancel
            )
        } else if (issues.any { it is PrintLowResolutionIssue }) {
            // Unlike the other branches, onIssuesAction runs before the dialog appears, whatever
            // the user then picks. The ignore button then continues with onSuccess.
            var lowResIssues = issues.filter { it is PrintLowResolutionIssue };
            onIssuesAction?.apply(lowResIssues)
            showMessage(
                context,
                context.getString(R.string.pb_text_image_low_dpi),
                context.getString(R.string.dlg_ignore_message),
                onSuccess,
                onCancel
            )
        } else {
            // This is reached for an empty list too, and it shows no dialog at all.
            onSuccess?.run()
        }
    }
}
