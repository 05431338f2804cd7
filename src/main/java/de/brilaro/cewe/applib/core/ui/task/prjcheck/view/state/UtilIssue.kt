package de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state

import de.brilaro.cewe.applib.core.ui.task.prjcheck.collector.internal.UtilAccess
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.AccessIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.wdyppm.v1.Plane

object UtilIssue {
    /** True for an access issue whose resource is gone. */
    @JvmStatic
    fun isIssueFileNotFoundError(issue: Issue): Boolean =
        issue is AccessIssue && UtilAccess.isFileNotFoundError(issue.accessError)

    /** True for an access issue whose resource may not be read (permission or sign-in). */
    @JvmStatic
    fun isIssueAccessDeniedError(issue: Issue): Boolean =
        issue is AccessIssue && UtilAccess.isAccessDeniedError(issue.accessError)

    /** The planes the issue lies on (none for project-wide issues). */
    @JvmStatic
    fun getPlanes(issue: Issue): List<Plane> = issue.planes
}
