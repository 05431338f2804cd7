/*
 * Turns the issues of one page into display models, with one model per combination of issue type,
 * empty-image flag and file-not-found flag. Models are sorted by these three keys. Every model
 * gets the same page-level flags, which are computed once from all issues on the page.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.AreaEmptyIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.PageEmptyIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.CriticalIssue
import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.wdyppm.v1.AreaType

class IssueModel(
    val issueType: IssueType,
    val isEmptyImage: Boolean,
    val hasFileNotFoundError: Boolean,
    val issues: List<Issue>,
    val pageInfo: PageInfo

) {
    /**
     * Flags for the whole page, shared by every model built from that page.
     */
    class PageInfo(
        val hasPageEmptyIssue: Boolean,
        val hasEmptyAreaWithBorder: Boolean,
    )

    /**
     * True if any issue in this group is an empty area with a border.
     */
    val hasBorder = issues.any { it is AreaEmptyIssue && it.isWithBorder }

    val isCritical = issues.any { it is CriticalIssue }

    companion object {
        @JvmStatic
        fun listFromIssuesOnPage(issuesOnPage: List<Issue>): List<IssueModel> {
            val pageInfo = PageInfo(
                hasPageEmptyIssue = issuesOnPage.any { it is PageEmptyIssue },
                hasEmptyAreaWithBorder = issuesOnPage.any { it is AreaEmptyIssue && it.isWithBorder }
            )

            // A data class, so equal flag combinations get equal keys and groupBy merges them.
            data class Key(
                val issueType: IssueType,
                val isEmptyImage: Boolean,
                val hasFileNotFoundError: Boolean
            )

            return issuesOnPage
                .groupBy {
                    Key(
                        IssueType.fromIssue(it),
                        it is AreaEmptyIssue && it.area.type == AreaType.Image,
                        UtilIssue.isIssueFileNotFoundError(it)
                    )
                }
                .toSortedMap(
                    compareBy({ it.issueType }, { !it.isEmptyImage }, { it.hasFileNotFoundError })
                )
                .map { y -> IssueModel(y.key.issueType, y.key.isEmptyImage, y.key.hasFileNotFoundError, y.value, pageInfo) }

        }
    }
}
