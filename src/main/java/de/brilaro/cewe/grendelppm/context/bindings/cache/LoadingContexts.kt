package de.brilaro.cewe.grendelppm.context.bindings.cache

import de.brilaro.grendel.Context

/**
 * A pool of scene contexts that loader threads upload their inputs in, shared with the render
 * context.
 */
class LoadingContexts {
    private val free = ArrayDeque<Context>()

    @Synchronized
    fun getLoadingContext(parentContext: Context): Context =
        free.removeFirstOrNull() ?: parentContext.createShared()

    @Synchronized
    fun putLoadingContext(context: Context) {
        free.addLast(context)
    }

    @Synchronized
    fun delete() {
        free.clear()
    }
}
