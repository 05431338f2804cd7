/*
 * Screen state that runs the automatic photobook generator for an event id, then moves on to the
 * photobook overview. The view reports back through the two callbacks wired in init. setMaicEvent
 * starts a run and remembers the id, so onSaveInstanceState can store it and the restoring
 * constructor can start the run again. On failure that is not an interruption, an error overlay is
 * shown, and dismissing it goes back.
 */
package de.brilaro.cewe.applib_book

import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import de.brilaro.android.core.concurrent.main
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState
import de.brilaro.android.core.ui.lifecycle.SwitchingException
import de.brilaro.android.core.ui.lifecycle.UIStates
import de.brilaro.android.core.utils.UtilBundle
import de.brilaro.cewe.applib.book.R
import de.brilaro.cewe.applib.core.AbsActivityCewe
import de.brilaro.cewe.applib.core.AbsApplicationCewe
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.applib.core.ui.task.AbsUIS
import de.brilaro.cewe.applib_book.overview.UIS_PhotobookOverview
import de.brilaro.cewe.applib_book.views.ViewMaicPhotobookGenerator
import de.brilaro.cewe.book.CWProjectBook
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.log.Log

import proguard.annotation.Keep

class UIS_MaicAutogenerator @Keep @Throws(SwitchingException::class) constructor(controller: UIController<*>) :
    AbsUIS<UIController<AppCompatActivity>, AbsActivityCewe<AbsApplicationCewe>>(
        @Suppress("UNCHECKED_CAST") (controller as UIController<AppCompatActivity>), UIS_MaicAutogenerator::class.java.name
    ) {

    var view: ViewMaicPhotobookGenerator
    var maicEventId: String? = null

    init {
        setBackgroundColor(Color.WHITE, false)
        actionbarConfigurator.clear()
            .setTitle(R.string.cfb_creator_progress_title)
            .setHierarchyUpAction {
                dispatchBackButtonClick()
            }.apply()

        // Callbacks are attached during init, so they are in place before setMaicEvent can start
        // any run, including from the restoring constructor.
        view = ViewMaicPhotobookGenerator(context)
        view.onGenerationComplete = this::onGenerationComplete
        view.onGenerationFailed = this::onGenerationFailed
        addView(view)
    }

    override fun onSaveInstanceState(): Bundle {
        return UtilBundle.BundleBuilder(null).putString(KEYMAICEVENT, maicEventId).bundle
    }

    @Keep
    @Throws(SwitchingException::class)
    constructor(controller: UIController<*>, state: Bundle?) : this(controller) {
        // The restoring constructor requires a non-null bundle; if no id was stored, no run
        // starts.
        state!!.getString(KEYMAICEVENT)?.let {
            setMaicEvent(it)
        }
    }

    fun setMaicEvent(maicEventId: String) {
        this.maicEventId = maicEventId
        view.runAutogenerator(maicEventId)
    }

    private fun onGenerationFailed(t: Throwable) {
        Log.e(UIS_MaicAutogenerator::class.java, "failed to auto-generate book", t)
        // Interruptions are only logged: they show no overlay and send no analytics event.
        if (!Interrupt.isInterrupt(t)) {
            AbsApplicationCewe.getAnalytics(context).eventMAICBookGeneratorFailed()
            // The overlay is created and shown on the main thread.
            main.runNow {
                val overlay = GenerationErrorOverlay(context)
                overlay.setOnDismissListener {
                    controller.goBackward()
                }
                overlay.show()
            }
        }
    }

    fun onGenerationComplete(book: CWProjectBook) {
        AbsApplicationCewe.setWorkingProject(context, book)
        // Cleared before switching forward, so this generator state is not kept as a back-stack
        // node behind the overview.
        setIsBackStackNode(false)
        UIStates.setGoingForward(controller, UIStates.Function0<AbsUserInterfaceState<*>> {
            UIS_PhotobookOverview(
                controller, book.id
            )
        })
    }

    /**
     * Back is always consumed here and returns to the prior state.
     */
    override fun dispatchBackButtonClick(): Boolean {
        goBackToPriorUIState()
        return true
    }

    companion object {
        const val KEYMAICEVENT = "maicEventId"
    }
}
