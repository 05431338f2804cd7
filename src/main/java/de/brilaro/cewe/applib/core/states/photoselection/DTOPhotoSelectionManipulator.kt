package de.brilaro.cewe.applib.core.states.photoselection

import std.datasource.DTO
import std.datasource.abstractions.dao.Id

/**
 * Drops the entries the photo selection cannot show and orders the rest: folders and files each
 * by their own sorting.
 */
class DTOPhotoSelectionManipulator(
    private val folderSorting: DTOPhotoSelctionComparator.Sorting = DTOPhotoSelctionComparator.Sorting.DateAsc,
    private val fileSorting: DTOPhotoSelctionComparator.Sorting = DTOPhotoSelctionComparator.Sorting.DateAsc
) : DSListRecyclerViewAdapterCache.Manipulator {

    /**
     * Folders and files in the same order.
     */
    constructor(sorting: DTOPhotoSelctionComparator.Sorting) : this(sorting, sorting)

    override fun manipulate(parent: Id, dtos: List<DTO>): List<DTO> {
        return dtos.filter { DTOPhotoSelectionFilter.allowed(it) }
            .sortedWith(DTOPhotoSelctionComparator(folderSorting, fileSorting))
    }
}
