/*
 * Lists albums by plugging FragmentAlbumPhotoSelection into the data-source photo selection base
 * and handling its signals. Opening an album creates a content page for that album's id and pushes
 * it onto the navigation frame. Selecting and deselecting turn DTOs into ids for fileSelection,
 * and an error steps back one page.
 */
package de.brilaro.cewe.applib.core.states.photoselection.album

import android.content.Context
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.states.photoselection.ds.FragmentDSPhotoSelection
import de.brilaro.cewe.applib.core.states.photoselection.ds.INav_DSPhotoSelection
import std.datasource.DTO
import std.datasource.abstractions.dao.DTId

class INav_AlbumPhotoSelection(context: Context) : INav_DSPhotoSelection(context, { FragmentAlbumPhotoSelection() }) {

    override val fragmentSignals: FragmentDSPhotoSelection.Signals = object : FragmentDSPhotoSelection.Signals {

        override fun open(position: Int, dto: DTO) {
            // A new content page is created for each opened album, and its parent is set before it
            // is pushed.
            val f = INav_AlbumContentPhotoSelection(context)
            f.setParent(dto.get(DTId::class.java).get())
            navigationFrame.forward(f)
        }

        override fun onError(t: Throwable) {
            main.runLater {
                navigationFrame.back()
            }
        }

        override fun select(positions: List<Int>, dtos: List<DTO?>) {
            // As in the content page, null DTOs and DTOs without an id are dropped before the ids
            // are passed to fileSelection.
            fileSelection.select(dtos.mapNotNull { it?.get(DTId::class.java)?.get() })
        }

        override fun deselect(positions: List<Int>, dtos: List<DTO?>) {
            fileSelection.deselect(dtos.mapNotNull { it?.get(DTId::class.java)?.get() })
        }

        override fun updateTitle(title: String) {
            navigationFrame.updateActionBarTitle(title)
        }
    }

}
