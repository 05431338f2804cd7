package de.brilaro.view_navigation

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import de.brilaro.view_navigation.detail.ViewBackstackImpl
import java.lang.ref.WeakReference

/**
 * A [NavigableFrame] just forwards a new view (page). A view can implement [INavigatingContent]
 * to get this navigation and forward to another view. If the last view is included into [backstack] it can be restored
 * with a function like [backToLast]
 */
open class NavigableFrame @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr, defStyleRes), INavigation {
    var currentView: View? = null
    var onContentViewChanged: OnContentViewChanged? = null
    val backstack = ViewBackstackImpl()

    //this is shown only if no layout declares a child for this frame
    private val mLoadingProgress = ProgressBar(context)
    private val navigationTransitionListener = ArrayList<WeakReference<INavigation.INavigationTransitionListener>>()

    init {
        // This runs in the constructor, before any child declared in layout XML has been added.
        if (childCount == 0) {
            mLoadingProgress.isIndeterminate = true
            forwardTo(
                mLoadingProgress,
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                })
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // XML content replaces the loading indicator added in the constructor
        if (childCount > 1 && mLoadingProgress.parent == this) {
            removeView(mLoadingProgress)
        }
        // The loading indicator added in the constructor makes childCount 1 even without XML
        // content; in that case there is no content view.
        if (childCount == 1) {
            val child = getChildAt(0)
            // the loading indicator does not count as content
            if (child == mLoadingProgress) {
                currentView = null
            } else {
                currentView = child
            }
        } else if (childCount > 1) {
            throw RuntimeException("NavigableFrame cannot have more than one child")
        }
    }

    override fun currentView(): View? {
        return currentView
    }

    override fun backstack(): IViewBackstack {
        return backstack
    }

    /**
     * Adds the current view to the backstack and replaces the current view. Notifies listeners
     * about the transition.
     * You should not use the view in the back stack any longer, because it has been swapped.
     */
    fun forwardTo(dest: View?, lp: ViewGroup.LayoutParams?) {
        if (dest != null) {
            if (dest is INavigatingContent) {
                dest.navigation = this
            }
        }
        if (currentView != null) {
            // the view needs an id so its state can be saved
            if (currentView!!.id == NO_ID) {
                currentView!!.id = generateViewId()
            }
            // Saving is enabled and an id assigned before the node is built, so the view's state
            // can be captured.
            currentView!!.isSaveEnabled = true
            backstack.nodes().add(ViewBackstackImpl.Node(currentView!!))
        }
        // Listeners get the old and new view with true for forward; callbacks run under the lock
        // and iterate the list directly, so they must not add or remove listeners.
        val oldView = currentView
        synchronized(navigationTransitionListener) {
            for (i in navigationTransitionListener) {
                i.get()?.onStartTransition(oldView, dest, true)
            }
        }
        // All children are dropped, including the loading indicator when it is the only child.
        removeAllViewsInLayout()
        // The loading indicator never becomes currentView, so it is never pushed onto the
        // backstack or saved.
        if (dest != mLoadingProgress) {
            currentView = dest
        }
        if (dest != null) {
            // the view needs an id so its state can be saved
            if (dest.id == NO_ID) {
                dest.id = generateViewId()
            }
            if (lp != null) {
                addView(dest, lp)
            } else {
                addView(dest, generateDefaultLayoutParams())
            }
        }
        if (onContentViewChanged != null) {
            onContentViewChanged!!.onContentViewChanged(dest)
        }
        synchronized(navigationTransitionListener) {
            for (i in navigationTransitionListener) {
                i.get()?.onEndTransition(oldView, dest, true)
            }
        }
    }

    override fun forwardTo(dest: View?) {
        forwardTo(dest, null)
    }

    /**
     * Tries to recover the last entry in backstack.
     *
     * @return Returns false if backstack is empty, true if navigation was applied successfully.
     */
    override fun backToLast(): Boolean {
        // With an empty backstack, listeners still get a start and end transition, with null as
        // the destination and false for forward.
        if (backstack.nodes().isEmpty()) {
            val oldView = currentView
            synchronized(navigationTransitionListener) {
                for (i in navigationTransitionListener) {
                    i.get()?.onStartTransition(oldView, null, false)
                }
                for (i in navigationTransitionListener) {
                    i.get()?.onEndTransition(oldView, null, false)
                }
            }
            return false
        }
        val recreated = backstack.nodes().removeAt(backstack.nodes().size - 1)
        val oldView = currentView
        // The node is popped and its view rebuilt before listeners are told, so they receive the
        // actual new view.
        val newView: View = recreated.recreateView(getContext(), this)
        synchronized(navigationTransitionListener) {
            for (i in navigationTransitionListener) {
                i.get()?.onStartTransition(oldView, newView, false)
            }
        }
        if (currentView != null) {
            removeView(currentView)
        }
        currentView = newView
        addView(currentView, generateDefaultLayoutParams())
        if (onContentViewChanged != null) {
            onContentViewChanged!!.onContentViewChanged(currentView)
        }
        synchronized(navigationTransitionListener) {
            for (i in navigationTransitionListener) {
                i.get()?.onEndTransition(oldView, newView, false)
            }
        }
        return true
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable?>?) {
        // Frames without an id save nothing. super is not called, so the framework never visits
        // the children; their state travels inside the bundle built by onSaveInstanceState.
        if (id != NO_ID && isSaveEnabled) {
            container!!.put(id, onSaveInstanceState())
        }
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable?>?) {
        if (id != NO_ID && isSaveEnabled) {
            onRestoreInstanceState(container!![id])
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        if (currentView != null) {
            bundle.putParcelable("current", ViewBackstackImpl.Node(currentView!!))
        }
        bundle.putParcelable("super", super.onSaveInstanceState())
        bundle.putBundle("backstack", backstack.saveState())
        return bundle
    }

    /**
     * Any current view is dropped first so the recreated view becomes the only child.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (currentView != null) {
            removeView(currentView)
            currentView = null
        }
        // A null state fails this cast and throws.
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        backstack.restoreState(bundle.getBundle("backstack"))
        val recreated: ViewBackstackImpl.Node? = bundle.getParcelable("current")
        if (recreated != null) {
            currentView = recreated.recreateView(getContext(), this)
            addView(currentView, generateDefaultLayoutParams())
            // The recreated view is a new instance and has to be given this navigation again.
            if (currentView is INavigatingContent) {
                (currentView as INavigatingContent).navigation = this
            }
            if (onContentViewChanged != null) {
                onContentViewChanged!!.onContentViewChanged(currentView)
            }
        }
    }

    /**
     * Used whenever forwardTo gets no layout params and for every restored view, so such content
     * is centered.
     */
    override fun generateDefaultLayoutParams(): LayoutParams {
        val ret = super.generateDefaultLayoutParams()
        ret.gravity = Gravity.CENTER
        return ret
    }

    /**
     * Existing entries for the same listener are removed first, so each listener is registered at
     * most once. The nested call takes the same monitor again, which is allowed because JVM
     * monitors are reentrant.
     */
    override fun addNavigationTransitionListener(listener: WeakReference<INavigation.INavigationTransitionListener?>) {
        synchronized(navigationTransitionListener) {
            val item = listener.get()
            if (item != null) {
                removeNavigationTransitionListener(item)
            }
            @Suppress("UNCHECKED_CAST")
            navigationTransitionListener.add(listener as WeakReference<INavigation.INavigationTransitionListener>)
            //drop references to collected listeners
            cleanNavigationTransitionListener()
        }
    }

    override fun removeNavigationTransitionListener(listener: INavigation.INavigationTransitionListener) {
        synchronized(navigationTransitionListener) {
            //drop references to collected listeners
            cleanNavigationTransitionListener()

            // Matches are collected first and removed afterwards, so the list is not modified
            // while it is being iterated.
            val toRemove = ArrayList<WeakReference<INavigation.INavigationTransitionListener>>()
            for (l in navigationTransitionListener) {
                if (l.get() == listener) {
                    toRemove.add(l)
                }
            }
            for (l in toRemove) {
                navigationTransitionListener.remove(l)
            }
        }
    }

    private fun cleanNavigationTransitionListener() {
        val toRemove = ArrayList<WeakReference<INavigation.INavigationTransitionListener>>()
        for (l in navigationTransitionListener) {
            if (l.get() == null) {
                toRemove.add(l)
            }
        }
        for (l in toRemove) {
            navigationTransitionListener.remove(l)
        }

    }

    override fun withNavigationTransitionListeners(listener: INavigation.WithNavigationTransitionListeners) {
        synchronized(navigationTransitionListener) {
            // The live list is handed out only for the duration of the lock and should not be kept
            // by the callee.
            listener.with(navigationTransitionListener)
        }
    }

    interface OnContentViewChanged {
        fun onContentViewChanged(view: View?)
    }


    companion object {
        /**
         * Searches for the next view in the view hierarchy, which is an [INavigation] implementation.
         */
        @JvmStatic
        fun findNavigation(view: View?): INavigation? {
            if (view == null) {
                return null
            }
            // The given view itself is returned when it implements INavigation.
            if (view is INavigation) {
                return view
            }
            // The walk stops at the first parent that is not a View, such as the root of the
            // window.
            if (view.parent is View) {
                return findNavigation(view.parent as View)
            }
            return null
        }
    }
}
