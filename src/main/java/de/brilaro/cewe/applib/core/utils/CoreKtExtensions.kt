/*
 * Provides Kotlin conveniences over project types: property-style access and lambda chaining for
 * TriggerValue, and layout inflation through UIController with the result handed to the main
 * thread. It also keeps one lazily created ViewThreads per view in a view tag, and offers a lambda
 * form of UtilDSError's error handling.
 */
package de.brilaro.cewe.applib.core.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.brilaro.android.core.concurrent.main
import de.brilaro.cewe.applib.core.R
import de.brilaro.cewe.applib.core.ui.UIController
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.concurrent.TriggerValue
import de.brilaro.dsError.UtilDSError

var <T> TriggerValue<T>.value: T
    get() = this.get()
    set(value) {
        this.set(value)
    }

/**
 * Same as "then" but for a lambda
 */
fun <T> TriggerValue<T>.thenApply(block: (T) -> Unit): TriggerValue<T> {
    // Returns the receiver so that calls can be chained.
    this.then(object : TriggerValue.Job<T> {
        override fun run(item: T) {
            block(item as T)
        }
    })

    return this
}

fun ViewGroup.asyncInflate(resource: Int, blockInMain: (View) -> Unit) {

    UIController.asyncViewInitAtRuntime(this.viewThreads.threadGroup, this, Runnable {
        val inflater = LayoutInflater.from(this.context)
        // attachToRoot is false, so the view gets layout params from the parent but is not added;
        // blockInMain must add it.
        val view = inflater.inflate(resource, this, false)

        main.runNow {
            blockInMain(view)
        }
    })
}

val View.viewThreads: ViewThreads
    get() {
        // Locking on the view keeps concurrent callers from creating two ViewThreads. The instance
        // stored under R.id.view_threads is reused on every later access.
        synchronized(this) {
            var viewThreads: ViewThreads? = getTag(R.id.view_threads) as? ViewThreads
            if (viewThreads == null) {
                viewThreads = ViewThreads(this)
                setTag(R.id.view_threads, viewThreads)
            }
            return viewThreads!!
        }
    }

fun <T> Context.handleErrorsOrInterrupt(block: () -> T): T {
    // The lambda only adapts block to ExceptionalCallable; the result and the error handling come
    // from UtilDSError.
    return UtilDSError.handleErrorsOrInterrupt(this, Interrupt.ExceptionalCallable<T, Throwable> {
        block()
    })
}
