package de.brilaro.view_navigation

import android.view.View
import java.lang.ref.WeakReference

/**
 * Navigates between views (pages) shown in one place, with a backstack of the views left.
 */
interface INavigation {

    /**
     * Told before and after the shown view is replaced; forward is false when going back.
     */
    interface INavigationTransitionListener {
        fun onStartTransition(oldView: View?, newView: View?, forward: Boolean)

        fun onEndTransition(oldView: View?, newView: View?, forward: Boolean)
    }

    /** Gets the registered listeners for the duration of the call. */
    fun interface WithNavigationTransitionListeners {
        fun with(listeners: List<WeakReference<INavigationTransitionListener>>)
    }

    fun currentView(): View?

    fun backstack(): IViewBackstack

    fun forwardTo(dest: View?)

    fun backToLast(): Boolean

    fun addNavigationTransitionListener(listener: WeakReference<INavigationTransitionListener?>)

    fun removeNavigationTransitionListener(listener: INavigationTransitionListener)

    fun withNavigationTransitionListeners(listener: WithNavigationTransitionListeners)
}
