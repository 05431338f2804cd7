package de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state

import de.brilaro.cewe.applib.core.ui.task.prjcheck.issues.base.Issue
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.Plane

/**
 * Equality and hashing use only plane and groupId, because groupPageType is declared in the body.
 * PageModel groups issues by page on these two fields.
 */
data class PageGroup(
    val plane: Plane?,
    val groupId: GroupId?
) : Comparable<PageGroup> {

    companion object {

        /**
         * Creates a list of [PageGroup] items for given [issue] for each plane.
         */
        fun listFromIssue(issue: Issue): List<PageGroup> = issue.planes
            .map { plane -> PageGroup(plane, issue.groupId) }
    }

    val groupPageType = PageGroupType.fromGroupAndPlane(groupId, plane)

    /**
     * Calculates the number of a card product, starting with 1 for 1st page (front/exterior)
     */
    internal fun getCardProductNumber(): Int? =
        if (groupPageType.isCard()) groupId?.let { id -> id.logicalPageNumber / 4 + 1 }
        else null

    /**
     * Returns the [groupId] for book double pages, otherwise null.
     *
     * Both areas of a spread page are grouped under the same groupId.
     */
    internal fun getBookPageNumber(): GroupId? =
        groupId?.takeIf { groupPageType.isAnyBookDoublePage() }

    /**
     * Sort keys in order: card product number (logicalPageNumber 5 gives 5 / 4 + 1 = 2), book
     * double-page groupId, PageGroupType declaration order, then groupId.
     */
    override fun compareTo(other: PageGroup): Int = compareValuesBy(
        this,
        other,
        { o -> NonNullsComparable(o.getCardProductNumber()) },
        { o -> NonNullsComparable(o.getBookPageNumber()) },
        { o -> o.groupPageType },
        { o -> o.groupId }
    )

    /**
     * Wraps a nullable value; two wrappers count as equal as soon as one of the values is null.
     */
    private class NonNullsComparable<T : Comparable<*>>(val value: T?) : Comparable<NonNullsComparable<T>> {

        override fun compareTo(other: NonNullsComparable<T>): Int {
            val thisValue = value
            val otherValue = other.value
            // A null on either side counts as a tie, so a card and a non-card fall through to the
            // next key.
            return if (thisValue != null && otherValue != null) compareValues(thisValue, otherValue) else 0
        }
    }
}
