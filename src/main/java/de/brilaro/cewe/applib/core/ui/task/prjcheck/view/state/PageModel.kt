/*
 * Turns a flat list of issues into page models, one for each distinct PageGroup, ordered by
 * PageGroup's comparison. Each model exposes its page's plane, group and type, its issue models,
 * and the issues flattened from them.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.Plane

class PageModel(
    mPageGroup: PageGroup,
    val issueModels: List<IssueModel>
) {

    companion object {

        fun listFromIssues(issues: List<Issue>): List<PageModel> {
            class IssueByPage(val issue: Issue, val page: PageGroup)

            // An issue that spans several planes is filed under each of those page groups. An
            // issue with no planes ends up in no model.
            return issues.flatMap { issue -> PageGroup.listFromIssue(issue).map { pg -> IssueByPage(issue, pg) } }
                .groupBy(IssueByPage::page, IssueByPage::issue)
                .toSortedMap()
                .map { (pageGroup, issues) -> PageModel(pageGroup, IssueModel.listFromIssuesOnPage(issues)) }
        }
    }

    val plane: Plane? = mPageGroup.plane
    val groupId: GroupId? = mPageGroup.groupId
    val groupPageType = mPageGroup.groupPageType
    val issues: List<Issue> = mutableListOf<Issue>().also {
        this.issueModels.forEach { issueModel ->  it += issueModel.issues }
    }

    /**
     * False when issueModels is empty.
     */
    val isCritical: Boolean = this.issueModels.any(IssueModel::isCritical)
}
