/*
 * Navigation page that shows the photos of a single album inside a hosted
 * FragmentAlbumContentPhotoSelection. The fragment reads the selection state through callbacks
 * that query fileSelection on every call. Its select, deselect, title and error signals flow back
 * here and are applied to fileSelection and navigationFrame. Fragment access goes through
 * fragmentView.withFragment, so setParent, navigationChanged and bottomBarNext reach the fragment
 * only by that route.
 */
package de.brilaro.cewe.applib.core.states.photoselection.album

import android.content.Context
import android.util.AttributeSet
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.base.INav_BaseFrame
import de.brilaro.cewe.applib.core.ui.views.FragmentView
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import java.lang.ref.WeakReference
import std.datasource.DTO
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Id

class INav_AlbumContentPhotoSelection @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : INav_BaseFrame(context, attrs, defStyleAttr) {
    /**
     * Hosts the fragment. The view id is set in init, before addView.
     */
    private val fragmentView: FragmentView<FragmentAlbumContentPhotoSelection> = FragmentView(context)

    /**
     * Lets the fragment ask which ids are selected, overall or under one parent. Each call reads
     * fileSelection live, so no copy goes stale.
     */
    private val selectedItems: DSListRecyclerViewAdapter.SelectedItems = object : DSListRecyclerViewAdapter.SelectedItems {
        override fun selectedItems(): Set<Id> {
            return fileSelection.selectedItems
        }

        override fun selectedItems(parent: Id): Set<Id> {
            return fileSelection.selectedItems(parent)
        }
    }

    /**
     * Kept in a field because it is registered only through a WeakReference. The field keeps it
     * reachable for as long as this view exists.
     */
    private val fragmentSignals: FragmentAlbumContentPhotoSelection.Signals = object : FragmentAlbumContentPhotoSelection.Signals {
        override fun onError(t: Throwable) {
            // Going back is deferred through main.runLater rather than done inside the error
            // callback itself.
            main.runLater {
                navigationFrame.back()
            }
        }

        override fun select(positions: List<Int>, dtos: List<DTO?>) {
            // Positions are ignored. Null DTOs and DTOs without an id are dropped, so [dtoA, null,
            // dtoB] selects only the ids of dtoA and dtoB.
            fileSelection.select(dtos.mapNotNull { it?.get(DTId::class.java)?.get() })
        }

        override fun deselect(positions: List<Int>, dtos: List<DTO?>) {
            fileSelection.deselect(dtos.mapNotNull { it?.get(DTId::class.java)?.get() })
        }

        override fun updateTitle(title: String) {
            navigationFrame.updateActionBarTitle(title)
        }
    }

    init {
        fragmentView.id = R.id.INav_AlbumContentPhotoSelection
        fragmentView.fragmentFactory = { FragmentAlbumContentPhotoSelection() }
        addView(fragmentView)

        fragmentView.withFragment {
            // The weak reference means the fragment's event does not keep this view alive.
            SimpleEvent.register(it.signals, WeakReference(fragmentSignals))

            // The counts and the multiselection flag are fetched from fileSelection on each call,
            // not captured at registration.
            it.selectionState = (object : FragmentAlbumContentPhotoSelection.SelectionState {
                override fun selectedCount(): Int {
                    return fileSelection.numberOfSelectedItems
                }

                override fun allowedCount(): Int {
                    return fileSelection.numberOfSelectedItemsAllowed
                }

                override fun isMultiselectionAllowed(): Boolean {
                    return fileSelection.isMultiSelectionAllowed
                }
            });
            it.selectedForId = selectedItems
        }
    }

    fun setParent(parent: Id) {
        // Shows the photos whose parent is the given album id.
        fragmentView.withFragment { it.display(parent) }
    }

    override fun navigationChanged() {
        val items = fileSelection.selectedItems

        fragmentView.withFragment {
            // Passes the current article category on to the fragment whenever navigation changes.
            it.articleCategory = articleInformation.category
        }
    }

    fun bottomBarNext() {
        // Shows the fragment's selection bar when the bottom bar's next action is taken.
        fragmentView.withFragment(FragmentAlbumContentPhotoSelection::showSelectionBar)
    }
}
