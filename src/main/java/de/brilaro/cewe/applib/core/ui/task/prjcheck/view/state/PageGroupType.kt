/*
 * Sorts a page into a kind from its GroupId and, for book spreads, its plane, so page groups can
 * be labelled and ordered. GroupId names that differ only in trailing digits form one family. Each
 * family is found by stripping those digits, then cached in a companion map that is filled on
 * first lookup and never cleared.
 */
package de.brilaro.cewe.applib.core.ui.task.prjcheck.view.state

import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.Plane
import de.brilaro.cewe.wdyppm.v1.PlaneType

enum class PageGroupType {
    UNDEFINED,
    COVER,
    CALENDAR_MONTH,
    BOOK_DOUBLE_PAGE_LEFT,
    BOOK_DOUBLE_PAGE_RIGHT,
    BOOK_DOUBLE_PAGE,
    CREATIVE_PRINT_PAGE,
    CARD_FRONT,
    CARD_INTERIOR_FIRST,
    CARD_INTERIOR_SECOND,
    CARD_BACK,
    POSTCARD_IMAGE_SIDE,
    POSTCARD_ADDRESS_SIDE;

    fun isAnyBookDoublePage(): Boolean =
        this in setOf(BOOK_DOUBLE_PAGE_LEFT, BOOK_DOUBLE_PAGE_RIGHT, BOOK_DOUBLE_PAGE)

    fun isCard(): Boolean =
        this in setOf(CARD_FRONT, CARD_INTERIOR_FIRST, CARD_INTERIOR_SECOND, CARD_BACK)

    companion object {
        // Keyed by the representative id passed to siblings, and holds every GroupId in that id's
        // family.
        private val groupIdSiblings = HashMap<GroupId, Set<GroupId>>()

        private fun siblings(groupId: GroupId): Set<GroupId> = groupIdSiblings
            .getOrPut(groupId) {
                // Strips the trailing run of digits, so Month1 becomes Month and DoublePage0
                // becomes DoublePage. Every id whose name reduces to the same text counts as a
                // sibling.
                val baseName: (GroupId) -> String = { g -> "\\d*$".toRegex().replace(g.name, "") }
                GroupId.values()
                    .filter { other -> baseName(other) == baseName(groupId) }
                    .toHashSet()
            }

        /**
         * Derives the page group type from [GroupId] and [Plane].
         *
         * @param groupId GroupId of the page in which the [Plane] exists
         * @param plane Plane for which we need the group page type
         * @return matching enum instance, [UNDEFINED] if none fits
         */
        fun fromGroupAndPlane(groupId: GroupId?, plane: Plane?): PageGroupType = when {
            // Branches are tried from top to bottom and the first match wins. A null groupId
            // matches none of them and yields UNDEFINED.
            groupId == GroupId.ImageSide -> POSTCARD_IMAGE_SIDE
            groupId == GroupId.AddressSide -> POSTCARD_ADDRESS_SIDE
            groupId == GroupId.Cover -> COVER
            groupId in siblings(GroupId.Month1) -> CALENDAR_MONTH
            // Only double pages look at the plane. LeftPageCut and RightPageCut pick a side, and
            // any other plane id, or a null plane, gives BOOK_DOUBLE_PAGE.
            groupId in siblings(GroupId.DoublePage0) -> when (plane?.id) {
                PlaneType.LeftPageCut -> BOOK_DOUBLE_PAGE_LEFT
                PlaneType.RightPageCut -> BOOK_DOUBLE_PAGE_RIGHT
                else -> BOOK_DOUBLE_PAGE
            }
            groupId in siblings(GroupId.Page0) -> CREATIVE_PRINT_PAGE
            groupId in siblings(GroupId.Exterior_Front0) -> CARD_FRONT
            groupId in siblings(GroupId.Interior_Front0) -> CARD_INTERIOR_FIRST
            groupId in siblings(GroupId.Interior_Back0) -> CARD_INTERIOR_SECOND
            groupId in siblings(GroupId.Exterior_Back0) -> CARD_BACK
            else -> UNDEFINED
        }

    }
}
