package de.brilaro.cewe.applib.core.states.photoselection.album

import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterCache
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelctionComparator
import de.brilaro.cewe.applib.core.states.photoselection.DTOPhotoSelectionManipulator
import std.datasource.DTO
import std.datasource.abstractions.dao.Id

/**
 * The photos of an album as the album content page shows them: what the photo selection can show,
 * the newest first.
 */
class PhotoDecorator : DSListRecyclerViewAdapterCache.Manipulator {
    private val manipulator = DTOPhotoSelectionManipulator(DTOPhotoSelctionComparator.Sorting.DateDesc)

    override fun manipulate(parent: Id, dtos: List<DTO>): List<DTO> {
        return manipulator.manipulate(parent, dtos)
    }
}
