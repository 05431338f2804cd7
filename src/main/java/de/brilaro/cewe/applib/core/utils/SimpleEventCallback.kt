package de.brilaro.cewe.applib.core.utils

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

class SimpleEventCallback<T> {
    private val delegateRef = AtomicReference<T>()

    /**
     * Atomically returns the current value, or stores and returns [value] if none is set yet.
     */
    private fun <T> AtomicReference<T>.getOrPut(value: T): T {
        var current: T
        var next: T
        do {
            current = get()
            // The first stored callback wins, and later callbacks are ignored.
            next = current ?: value
        } while (!compareAndSet(current, next))
        return next
    }

    fun registerOn(event: T, callback: T) {
        val delegate = delegateRef.getOrPut(callback)
        // The event holds only a weak reference; delegateRef keeps the delegate reachable while
        // this object lives.
        SimpleEvent.register(event, WeakReference(delegate))
    }
}
