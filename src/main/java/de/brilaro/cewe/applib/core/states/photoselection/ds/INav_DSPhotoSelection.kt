/*
 * An abstract navigation frame that hosts a FragmentDSPhotoSelection and links it to fileSelection
 * and navigationFrame. Fragment signals drive the flow: open pushes a new frame of the same
 * concrete class for the chosen DTO, select and deselect pass DTO ids on to fileSelection, and
 * errors step back. The fragment reads counts and selected ids through small adapter objects that
 * query fileSelection on every call, so it never holds a stale copy. setParent decides which
 * folder the fragment shows.
 */
package de.brilaro.cewe.applib.core.states.photoselection.ds

import android.content.Context
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapter
import de.brilaro.cewe.applib.core.states.photoselection.base.INav_BaseFrame
import de.brilaro.cewe.applib.core.ui.views.FragmentView
import de.brilaro.view_navigation.INavigatingContent
import java.lang.ref.WeakReference
import kotlin.reflect.KFunction
import std.Panic
import std.datasource.DTO
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.Id

/**
 * Basic implementation to choose some photos.
 */
abstract class INav_DSPhotoSelection @JvmOverloads constructor(
    context: Context,
    fragmentFactory: () -> FragmentDSPhotoSelection = { FragmentDSPhotoSelection() }
) : INav_BaseFrame(context), INavigatingContent {
    private val fragmentView: FragmentView<FragmentDSPhotoSelection> = FragmentView(context)
    // Open so subclasses can replace it. The fragment gets only a WeakReference, so this property
    // keeps the listener alive.
    open val fragmentSignals: FragmentDSPhotoSelection.Signals = object : FragmentDSPhotoSelection.Signals {
        override fun open(position: Int, dto: DTO) {
            val selection = create(context)
            selection.setParent(dto.get(DTId::class.java).get())
            navigationFrame.forward(selection)
        }

        override fun select(positions: List<Int>, dtos: List<DTO?>) {
            // Positions are ignored. Null DTOs and DTOs without a DTId are dropped, so for dtos
            // [a, null, b] only the ids of a and b are selected.
            fileSelection.select(dtos.mapNotNull {
                it?.get(DTId::class.java)?.get()
            })
        }

        override fun deselect(positions: List<Int>, dtos: List<DTO?>) {
            fileSelection.deselect(dtos.mapNotNull { it?.get(DTId::class.java)?.get() })
        }

        override fun updateTitle(title: String) {
            navigationFrame.updateActionBarTitle(title)
        }

        override fun onError(t: Throwable) {
            // back() is posted through main.runLater rather than called directly inside the error
            // callback.
            main.runLater {
                navigationFrame.back()
            }
        }

    }
    internal val selectedItems: DSListRecyclerViewAdapter.SelectedItems

    init {
        selectedItems = object : DSListRecyclerViewAdapter.SelectedItems {
            override fun selectedItems(): Set<Id> {
                return fileSelection.selectedItems
            }

            override fun selectedItems(parent: Id): Set<Id> {
                return fileSelection.selectedItems(parent)
            }

        }

        // Runs before the fragment is added. A subclass lacking a Context-only constructor
        // therefore fails at construction with a Panic, not later on its first open().
        reflectionCheck()


        fragmentView.id = R.id.INav_DSPhotoSelection
        fragmentView.fragmentFactory = fragmentFactory
        addView(fragmentView)

        fragmentView.withFragment {
            it.registerSignals(WeakReference(fragmentSignals))
            // Each method reads fileSelection live, so allowed and selected counts follow changes
            // made by select and deselect.
            it.selectionState = (object : FragmentDSPhotoSelection.SelectionState {
                override fun allowedCount(): Int {
                    return fileSelection.numberOfSelectedItemsAllowed
                }

                override fun selectedCount(): Int {
                    return fileSelection.numberOfSelectedItems
                }

                override fun isMultiselectionAllowed(): Boolean {
                    return fileSelection.isMultiSelectionAllowed
                }

            })

            it.selectedForId = selectedItems
        }

    }

    // Uses reflection on the runtime class, so the new frame has the subclass's type. It calls the
    // first constructor that takes exactly one parameter typed Context, which reflectionCheck has
    // already guaranteed exists.
    open fun create(context: Context): INav_DSPhotoSelection {
        return this::class.constructors.first {
            it.findConstructor()
        }.call(context)
    }

    private fun <T> KFunction<T>.findConstructor(): Boolean {
        // Matches only on parameter count and Context classifier.
        return this.parameters.size == 1 && this.parameters[0].type.classifier == Context::class
    }

    // Subclasses need a constructor taking only a Context, which create() relies on
    private fun reflectionCheck() {
        this::class.constructors.any {
            it.findConstructor()
        }.let {
            if (!it)
                throw Panic("No matching constructor found " + this::class + ".")
        }
    }

    // Tells the hosted fragment which parent Id to display. open() calls this on the new frame
    // before forwarding to it.
    fun setParent(parent: Id) {
        fragmentView.withFragment { it.display(parent) }
    }

}
