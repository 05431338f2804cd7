package de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.ProjectEmptyIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.project.CWProject

/**
 * State of the project check with the analyzed data.<br> The data is derived from the given
 * issues inside this class.
 */
class ProjectCheckState(val project: CWProject<*>, val allIssues: List<Issue>) {

    var currentPage: PageModel? = null
    val pages: List<PageModel> = PageModel.listFromIssues(allIssues)
    /**
     * The counts below use only issues that ended up in a page model.
     */
    private val issueModels: List<IssueModel> = pages.flatMap { it.issueModels }
    val errorsCount: Int = issueModels.count { it.isCritical }

    // empty areas on pages that are already reported as empty are not counted again
    val warningsCount: Int = issueModels.count {
        !it.isCritical && (it.issueType != IssueType.AREA_EMPTY_ISSUE || !it.pageInfo.hasPageEmptyIssue)
    }
    /**
     * Checked on the raw issue list, so it does not depend on how issues are grouped into pages.
     */
    val projectIsEmpty: Boolean = allIssues.any { it is ProjectEmptyIssue }

}
