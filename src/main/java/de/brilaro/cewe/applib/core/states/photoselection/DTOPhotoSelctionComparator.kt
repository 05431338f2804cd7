/*
 * Sorts DTO entries for photo selection. Entries whose entry type can't be read go last.
 * Directories come before every other type, and other differing types are ordered by enum ordinal.
 * Within one type, directories use folderSorting and regular files use fileSorting. Remaining ties
 * are broken by id string. compare settles the type ordering itself and hands same-type pairs to
 * sort, which picks the key and flips the sign for descending orders.
 */
package de.brilaro.cewe.applib.core.states.photoselection

import kotlin.comparisons.compareValuesBy
import std.datasource.DTO
import std.datasource.abstractions.dao.DTCreatedAt
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.DTEntryType
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.DTLastMod
import std.datasource.abstractions.dao.DTTakenAt

class DTOPhotoSelctionComparator(
    val folderSorting: Sorting = Sorting.DateAsc, val fileSorting: Sorting = Sorting.DateAsc
) : java.util.Comparator<DTO> {

    /**
     * Date variants compare timestamps and Name variants compare the lowercased display name; Desc
     * variants negate the ascending result.
     */
    enum class Sorting { DateAsc, DateDesc, NameAsc, NameDesc }

    override fun compare(left: DTO, right: DTO): Int {
        val leftDTEntryType = left[DTEntryType::class.java]
        val rightDTEntryType = right[DTEntryType::class.java]
        // An entry with a readable type sorts before one without, and two unreadable entries count
        // as equal.
        if (leftDTEntryType.hasErr() && rightDTEntryType.isOk) return 1
        if (rightDTEntryType.hasErr() && leftDTEntryType.isOk) return -1
        if (leftDTEntryType.hasErr() && rightDTEntryType.hasErr()) return 0
        val leftType = leftDTEntryType.get()
        val rightType = rightDTEntryType.get()
        if (leftType != rightType) { // directories first
            if (leftType == DTEntryType.EntryType.Directory && rightType != DTEntryType.EntryType.Directory) return -1
            if (leftType != DTEntryType.EntryType.Directory && rightType == DTEntryType.EntryType.Directory) return 1
            // Ordinal difference, e.g. ordinals 2 and 1 give 1, so the type with ordinal 1 comes
            // first.
            return leftType.ordinal - rightType.ordinal // otherwise stable by ordinal
        }

        // we know that both have the same entry type
        if (leftType == DTEntryType.EntryType.Directory) {
            val sort = sort(left, right, folderSorting)
            if (sort != 0) return sort
        }
        if (leftType == DTEntryType.EntryType.Regular) {
            val sort = sort(left, right, fileSorting)
            if (sort != 0) return sort
        }

        // finally compare by id
        return right[DTId::class.java].get().toString().compareTo(left[DTId::class.java].get().toString())
    }

    private fun sort(left: DTO, right: DTO, sorting: Sorting): Int {
        var compare = when (sorting) {
            Sorting.DateAsc, Sorting.DateDesc -> {
                // Keys are tried in turn (taken, created, last modified) until one differs; a
                // missing date reads as 0L and so sorts earliest when ascending.
                compareValuesBy(left,
                right,
                    { it[DTTakenAt::class.java].get(0L) },
                    { it[DTCreatedAt::class.java].get(0L) },
                    { it[DTLastMod::class.java].get(0L) })
            }

            Sorting.NameAsc, Sorting.NameDesc -> {
                compareValuesBy(left,
                    right,
                    { it[DTDisplayName::class.java].get("").lowercase() },
                )
            }
        }
        when (sorting) {
            Sorting.DateAsc, Sorting.NameAsc -> {}
            Sorting.DateDesc, Sorting.NameDesc -> compare *= -1
        }
        return compare
    }
}
