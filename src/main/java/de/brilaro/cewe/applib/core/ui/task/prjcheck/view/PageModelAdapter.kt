/*
 * Turns each PageModel of the project check into one list row. getView reuses or creates a
 * ViewPageItem, clears its old descriptions, then fills it with one text per issue from
 * getIssueMessage and a page label from getPageText. The project given to the constructor is read
 * on every bind to decide whether the label is shown and which empty-page text applies.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.IssueModel
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.IssueType
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.PageGroupType
import de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state.PageModel
import de.brilaro.cewe.applib.core.utils.UtilProject
import de.brilaro.cewe.project.CWProject

/**
 * Adapter that provides the list items for the pages of the project check, each showing the
 * issues found on that page.
 */
open class PageModelAdapter(context: Context,
                       protected var project: CWProject<*>,
                       pages: List<PageModel>
) : ArrayAdapter<PageModel>(context, 0, pages) {

    /**
     * The layout resource 0 passed to ArrayAdapter is never inflated, because this override builds
     * every row itself.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Check if an existing view is being reused, otherwise create a new one
        val view: ViewPageItem = if (convertView is ViewPageItem) convertView else ViewPageItem(context)

        // Get the data item for this position
        val page = getItem(position)!!

        // A recycled row still holds the descriptions of the page it showed before, so they must
        // be removed before new ones are added.
        view.clearDescriptions()

        // Display the page information; empty areas are skipped if the whole page is reported as empty
        page.issueModels.filterNot { it.issueType == IssueType.AREA_EMPTY_ISSUE && it.pageInfo.hasPageEmptyIssue }.forEach {
            // getIssueMessage returns null for issue types it has no case for, and such an issue
            // still adds a row with a null text.
            view.addDescription(getIssueMessage(it))
        }
        view.setSubtitle(getPageText(page))
        // The label is set either way but hidden when UtilProject.isProductWithOnlyOnePage is true
        // for the project.
        view.setSubtitleVisible(!UtilProject.isProductWithOnlyOnePage(project))
        view.setBarVisible(page.isCritical)

        // Return the completed view to render on screen
        return view
    }

    /**
     * Builds the label from the group's logical page number. For number 3 the columns are 3*2-2 =
     * 4 and 3*2-1 = 5, so the left side reads page 4, the right side page 5 and the spread pages 4
     * and 5, while a creative print shows 3+1 = 4. Returns null when the page has no groupId or
     * its group type has no case. The method is open, so subclasses can label pages differently.
     */
    open fun getPageText(page: PageModel): String? {
        var text: String? = null
        page.groupId?.let {
            val logicalPageNumber = it.logicalPageNumber
            val pageColumnOne = it.logicalPageNumber * 2 - 2
            val pageColumnTwo = it.logicalPageNumber * 2 - 1
            when (page.groupPageType) {
                PageGroupType.COVER -> text = context.getString(R.string.book_cover)
                PageGroupType.BOOK_DOUBLE_PAGE_LEFT -> text = context.getString(R.string.project_issue_on_page, pageColumnOne)
                PageGroupType.BOOK_DOUBLE_PAGE_RIGHT -> text = context.getString(R.string.project_issue_on_page, pageColumnTwo)
                PageGroupType.BOOK_DOUBLE_PAGE -> text = context.getString(R.string.project_issue_on_doublepage, pageColumnOne, pageColumnTwo)
                PageGroupType.CREATIVE_PRINT_PAGE -> text = context.getString(R.string.project_issue_on_creative_print, logicalPageNumber + 1)
                PageGroupType.POSTCARD_IMAGE_SIDE -> text = context.getString(R.string.editor_front)
                PageGroupType.POSTCARD_ADDRESS_SIDE -> text = context.getString(R.string.editor_flipside)
                else -> {}
            }
        }
        return text
    }

    /**
     * Maps one issue to its display text. Some types append a second resource after a line break,
     * and the empty-page and empty-area texts add a border note only when the matching flag is
     * set.
     */
    private fun getIssueMessage(issue: IssueModel): String? {
        var issueMessage: String? = null
        when (issue.issueType) {
            IssueType.PAGE_EMPTY_ISSUE -> {
                issueMessage = context.getString(if (UtilProject.isPageAProduct(project))
                    R.string.project_issue_page_empty_as_product else R.string.project_issue_page_empty)
                if (issue.pageInfo.hasEmptyAreaWithBorder) {
                    issueMessage += "\n" + context.getString(R.string.project_issue_page_empty_with_border_addon)
                }
            }
            IssueType.AREA_EMPTY_ISSUE -> {
                issueMessage = context.getString(if (issue.isEmptyImage)
                    R.string.project_issue_image_empty else R.string.project_issue_text_empty)
                if (issue.hasBorder) {
                    issueMessage += "\n" + context.getString(R.string.project_issue_area_empty_with_border_addon)
                }
            }
            IssueType.IMAGE_LOW_RESOLUTION_ISSUE -> issueMessage = context.getString(R.string.project_issue_image_low_resolution)
            IssueType.IMAGE_MATRIX_ISSUE -> issueMessage = context.getString(R.string.project_issue_image_matrix) + "\n" + context.getString(R.string.project_issue_image_matrix_addon)
            IssueType.IMAGE_TOO_LARGE_ISSUE -> issueMessage = context.getString(R.string.project_issue_image_too_large) + "\n" + context.getString(R.string.project_issue_image_too_large_addon)
            IssueType.IMAGE_ACCESS_ISSUE -> issueMessage = context.getString(if (issue.hasFileNotFoundError)
                R.string.project_issue_image_not_found else R.string.project_issue_image_access)
            IssueType.VIDEO_ACCESS_ISSUE -> issueMessage = context.getString(if (issue.hasFileNotFoundError)
                R.string.project_issue_video_not_found else R.string.project_issue_video_access)
            IssueType.AREA_BROKEN_ISSUE -> issueMessage = context.getString(R.string.project_issue_area_broken) + "\n" + context.getString(R.string.project_issue_area_broken_addon)
            else -> {}
        }
        return issueMessage
    }
}
