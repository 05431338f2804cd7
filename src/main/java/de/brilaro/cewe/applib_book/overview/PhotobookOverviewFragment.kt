/*
 * Hosts a PhotobookOverviewControllerView created in onCreateView and passes display requests on
 * to it. The controller's signals are registered with this fragment's own signals object, which is
 * held through a WeakReference. Because controllerView is lateinit, display may only be called
 * after onCreateView has run.
 */
package de.brilaro.cewe.applib_book.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.core.utils.SimpleEvent

import java.lang.ref.WeakReference

class PhotobookOverviewFragment : Fragment() {

    lateinit var controllerView: PhotobookOverviewControllerView
    val signals = SimpleEvent.create(PhotobookOverviewControllerView.Signals::class.java)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a context no view is built, and controllerView stays uninitialized.
        val context = this.context ?: return null
        controllerView = PhotobookOverviewControllerView(context)
        SimpleEvent.register(controllerView.signals, WeakReference(signals))
        controllerView.id = R.id.PhotobookOverviewFragment

        return controllerView
    }

    fun display(projectId: String) {
        controllerView.display(projectId)
    }


}
