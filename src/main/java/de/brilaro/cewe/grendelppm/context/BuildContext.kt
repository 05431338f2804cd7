package de.brilaro.cewe.grendelppm.context

import de.brilaro.cewe.grendelppm.context.bindings.LoadingState
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResource
import de.brilaro.grendel.Context

/**
 * What a widget builds with: the chain of contexts up to the widget tree, each adding its scope.
 */
interface BuildContext {
    val parent: BuildContext?

    val grendelContext: Context
        get() = requireNotNull(parent).grendelContext

    /**
     * The scopes of this context and its parents.
     */
    val scope: BuildContext?
        get() = this

    /**
     * The nearest context in the chain that is a [type], or null.
     */
    fun <T> getOrNull(type: Class<T>): T? =
        generateSequence(this) { it.parent }.firstOrNull { type.isInstance(it) }?.let { type.cast(it) }

    /**
     * Registers the resource with the tree's bindings and tells how far it has loaded.
     */
    fun makeAvailable(resource: WidgetStateResource): LoadingState =
        requireNotNull(parent).makeAvailable(resource)
}
