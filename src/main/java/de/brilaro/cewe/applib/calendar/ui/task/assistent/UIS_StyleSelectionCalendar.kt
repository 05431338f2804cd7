/*
 * Screen state for choosing a calendar style, hosting FragmentStyleSelectionCalendar. Both
 * constructors set up the action bar and subscribe to the fragment's signals. When the fragment
 * reports a chosen style, the state queues a forward switch. That switch copies the style's
 * article, production id, element id and default stylesheet into an InfoAssistent and opens the
 * title step with it. Pressing up goes back through the controller.
 */
package de.brilaro.cewe.applib.calendar.ui.task.assistent

import android.os.Bundle
import android.view.MenuItem

import androidx.annotation.Keep

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator
import de.brilaro.android.core.ui.lifecycle.SwitchingException
import de.brilaro.cewe.applib.calendar.R
import de.brilaro.cewe.applib.core.ui.AbsFragmentUIS
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.cewe.applib.core.utils.SimpleEvent
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent

import java.lang.ref.WeakReference

class UIS_StyleSelectionCalendar : AbsFragmentUIS<FragmentStyleSelectionCalendar> {

    @Throws(SwitchingException::class)
    constructor(controller: UIController<*>?, articleId: Int) : super(controller, { FragmentStyleSelectionCalendar() }, R.id.UISStyleSelection) {
        init()
        // Only this constructor displays the article's styles. The Bundle constructor leaves that to the fragment's restore.
        fragmentView.withFragment { fragment -> fragment.display(articleId) }
    }

    /**
     * Keep retains this constructor through code shrinking even though no shown code calls it.
     */
    @Keep
    @Throws(SwitchingException::class)
    constructor(controller: UIController<*>?, saveState: Bundle?) : super(
        controller, { FragmentStyleSelectionCalendar() }, R.id.UISStyleSelection, saveState
    ) {
        init()

    }

    private fun init() {
        val actionbarConfigurator = actionbarConfigurator
        actionbarConfigurator.setTitle(R.string.assistant_style_title)
        actionbarConfigurator.setHierarchyUpAction(object : StandardActionbarConfigurator.OnMenuItemClicked {
            override fun onMenuItemClicked(item: MenuItem) {
                this@UIS_StyleSelectionCalendar.controller.goBackward()
            }
        })
        actionbarConfigurator.apply()
        fragmentView.withFragment { fragment ->
            SimpleEvent.register(fragment.signals, WeakReference(fragmentCallback))
        }
    }

    private val fragmentCallback = object : SignalsStyleCalendar {
        override fun styleSelected(style: ModelStyleCalendar) {
            // Nothing switches here. The next state is built only when the forward switch actually
            // runs, and building it may throw SwitchingException.
            setGoingForward(object : AbsUserInterfaceState.OnSwitchState {
                @Suppress("UNCHECKED_CAST")
                @Throws(SwitchingException::class)
                override fun switchState(): AbsUserInterfaceState<de.brilaro.android.core.ui.lifecycle.UIController<*>> {
                    val assistent = InfoAssistent()
                    assistent.idArticle = style.articleId
                    assistent.style = style.productionID
                    assistent.designElementId = style.designElementId
                    assistent.customDefaultStyle = style.customDefaultStyle
                    // The cast to the lifecycle package's state type is unchecked, hence the
                    // suppression above.
                    return UIS_AssistentTitleCAL(this@UIS_StyleSelectionCalendar.controller, assistent)
                        as AbsUserInterfaceState<de.brilaro.android.core.ui.lifecycle.UIController<*>>
                }
            })
        }

    }
}
