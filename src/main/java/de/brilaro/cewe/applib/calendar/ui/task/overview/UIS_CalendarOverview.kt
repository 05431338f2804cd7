/*
 * Represents the calendar overview screen as a UI state: it hosts FragmentCalendarOverview and
 * reacts to that fragment's signals. Opening the editor and ordering both run inside a
 * WaitingDialog, load the working project, change or store it, and then move forward to the editor
 * or the shopping cart state. An InterruptedException in either action is treated as a cancel. A
 * load error is logged and handled as a back press. The init block sets up the action bar and
 * subscribes the callback for both constructors.
 */
package de.brilaro.cewe.applib.calendar.ui.task.overview

import android.os.Bundle
import androidx.annotation.Keep
import de.brilaro.android.core.ui.dialogs.WaitingDialog
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState
import de.brilaro.android.core.ui.lifecycle.UIStates
import de.brilaro.cewe.applib.calendar.R
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.AbsFragmentUIS
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.utils.UtilProject
import de.brilaro.cewe.applib_book.overview.CalendarOverviewControllerView
import de.brilaro.cewe.calendar.ProjectDocumentCalendar
import de.brilaro.cewe.project.CWProject
import de.brilaro.cewe.wdyppm.v1.GroupId
import de.brilaro.cewe.wdyppm.v1.ProjectDocument
import java.lang.ref.WeakReference
import org.slf4j.LoggerFactory
import std.Callable

class UIS_CalendarOverview : AbsFragmentUIS<FragmentCalendarOverview> {
   /**
    * Kept in a field because SimpleEvent gets only a WeakReference to it; this field keeps the
    * callback alive while the state exists.
    */
   private val fragmentCallback = object : CalendarOverviewControllerView.Signals {

      override fun openEditor(projectId: String?, groupId: GroupId?) {
         WaitingDialog.forRunnable(context, false, null) {
            try {
               val wp = AbsApplicationCewe.getOrLoadWorkingProject(context, projectId)
               // If the model is absent or is not a ProjectDocument, the message is logged and the
               // runnable returns without saving or navigating.
               val doc = wp.model.asNullable() as? ProjectDocument ?: run {
                  LoggerFactory.getLogger(javaClass).debug("Expected CWProjectBook, but got something else.")
                  return@forRunnable
               }

               val settings = doc.editorSettings
               settings.setActiveGroup(groupId)
               // Saves the chosen active group before the editor state is created from the same
               // working project.
               wp.save(CWProject.SafeKind.Auto)


               // The editor is given a factory that creates the shopping cart state on demand,
               // reusing this state's controller.
               UIStates.setGoingForward(controller) { UIS_EditorCalendar<de.brilaro.android.core.app2.WDYActivity>(controller, "open editor", wp, false, object : UIS_EditorCalendar.ListenerOnCreateUIS_Shoppingcart {
                  override fun createUIS_Shoppingcart(project: CWProject<ProjectDocumentCalendar>): AbsUserInterfaceState<*> {
                     return UIS_Shoppingcart<UIController<*>, de.brilaro.cewe.applib.core.AbsActivityCewe<*>>(controller)
                  }

               }) }
            } catch (_: InterruptedException) {
               // canceled
            }
         }
      }


      // Adds the loaded project to the application cart first, then moves forward to the shopping
      // cart.
      override fun orderProject(projectId: String?) {
         WaitingDialog.forRunnable(context, false, null) {
            try {
               val wp = AbsApplicationCewe.getOrLoadWorkingProject(context, projectId)
               UtilProject.addProjectToCart(
                  context,
                  wp,
                  AbsApplicationCewe.getMCart(context)
               )
               UIStates.setGoing(UIStates.UIDirection.Forward, controller) {
                  UIS_Shoppingcart<UIController<*>, de.brilaro.cewe.applib.core.AbsActivityCewe<*>>(
                     controller
                  )
               }
            } catch (_: InterruptedException) {
               // canceled
            }
         }
      }

      // Logs the throwable, which may be null, and then leaves this screen the way a back press
      // would.
      override fun error(throwable: Throwable?) {
         LoggerFactory.getLogger(javaClass).error("Failed to load project", throwable)
         dispatchBackButtonClick()
      }

   }

   /**
    * Used for a fresh screen. The init block runs after the super call and before this body, so
    * the callback is already registered when display(projectId) is queued.
    */
   constructor(controller: UIController<*>, projectId: String) : super(
      controller,
      Callable { FragmentCalendarOverview() },
      R.id.UISCalendarOverview
   ) {
      fragmentView.withFragment { fragment -> fragment.display(projectId) }
   }

   @Keep
   constructor(controller: UIController<*>, saveState: Bundle) : super(
      controller,
      Callable { FragmentCalendarOverview() },
      R.id.UISCalendarOverview,
      saveState
   )


   init {
      actionbarConfigurator.apply {
         setTitle(R.string.editor_product_overview_title)
         enableSideMenu(getStandardSideMenu(true))
         apply()
      }

      // This registration happens on every construction, including a restore, so signals reach
      // fragmentCallback after a state is recreated.
      fragmentView.withFragment { fragment ->
         SimpleEvent.register(fragment.signals, WeakReference(fragmentCallback))
      }
   }
}
