/*
 * Fragment that hosts a CalendarOverviewControllerView, creating it in onCreateView and giving it
 * a fixed view id. The fragment's own signals object is registered through a WeakReference as a
 * receiver of the view's signals. display forwards a project id to the view. It must only be
 * called after onCreateView has run, or the lateinit field throws
 * UninitializedPropertyAccessException.
 */
package de.brilaro.cewe.applib.calendar.ui.task.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import de.brilaro.cewe.applib.calendar.R
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib_book.overview.CalendarOverviewControllerView

import java.lang.ref.WeakReference

class FragmentCalendarOverview : Fragment() {
    lateinit var controllerView: CalendarOverviewControllerView
    val signals: CalendarOverviewControllerView.Signals =
        SimpleEvent.create(CalendarOverviewControllerView.Signals::class.java)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns no view if the fragment is not attached to a context, which leaves
        // controllerView uninitialized.
        val ctx = context ?: return null
        controllerView = CalendarOverviewControllerView(ctx)
        // The weak reference keeps the registration from holding signals alive. The fragment's own
        // field is what keeps it reachable.
        SimpleEvent.register(controllerView.signals, WeakReference(signals))
        controllerView.id = R.id.CalendarOverviewFragment
        return controllerView
    }

    fun display(projectId: String) {
        controllerView.display(projectId)
    }


}
