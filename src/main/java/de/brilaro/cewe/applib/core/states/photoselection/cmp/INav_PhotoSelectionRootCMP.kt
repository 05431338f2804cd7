/*
 * Hosts a FragmentPhotoSelectionRootCMP inside a FragmentView and turns its open signal into
 * navigation: each opened Id gets a new INav_DSPhotoSelectionCMP frame with that Id as parent,
 * pushed onto navigationFrame. The signal object is handed to SimpleEvent only as a WeakReference,
 * so the fragmentSignals field is what keeps the listener reachable.
 */
package de.brilaro.cewe.applib.core.states.photoselection.cmp

import android.content.Context
import android.util.AttributeSet
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.states.photoselection.base.INav_BaseFrame
import de.brilaro.cewe.applib.core.ui.views.FragmentView
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import java.lang.ref.WeakReference
import std.datasource.abstractions.dao.Id

class INav_PhotoSelectionRootCMP @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : INav_BaseFrame(context, attrs, defStyleAttr) {

    private val fragmentView: FragmentView<FragmentPhotoSelectionRootCMP> = FragmentView(context)
    val fragmentSignals: FragmentPhotoSelectionRootCMP.Signals


    init {

        fragmentSignals = object : FragmentPhotoSelectionRootCMP.Signals {
            // Builds a fresh selection frame for the Id and sets its parent before forwarding, so
            // the new frame already knows which folder to show when it appears.
            override fun open(id: Id) {
                val selection = (INav_DSPhotoSelectionCMP(context))
                selection.setParent(id)
                navigationFrame.forward(selection)
            }
        }

        fragmentView.id = R.id.INav_PhotoSelectionRootCMP
        fragmentView.fragmentFactory = { FragmentPhotoSelectionRootCMP() }
        addView(fragmentView)


        fragmentView.withFragment {
            SimpleEvent.register(it.signals, WeakReference(fragmentSignals))
        }

    }


    /**
     * Whenever navigation changes, this frame resets the action bar title to the fixed vfs_cwcloud
     * string resource.
     */
    override fun navigationChanged() {


        navigationFrame.updateActionBarTitle(context.resources.getString(R.string.vfs_cwcloud))


    }


}
