package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A widget state which caches the current [entry] as long as [didChangeDependencies] returns false,
 * otherwise [createEntry] will be invoked again.
 */
abstract class WidgetStateCache<T:Any> : WidgetState, ReadOnlyProperty<Any?, T> {
    lateinit var entry : T

    /**
     * Reading before the first build throws, because entry is lateinit and only build assigns it.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return entry
    }

    override fun build(buildContext: BuildContext) {
        // The first build always creates the entry; later builds recreate it only when
        // didChangeDependencies reports true.
        if (!this::entry.isInitialized || didChangeDependencies(buildContext, entry)) {
            entry = createEntry(buildContext)
        }

        // we do not invoke super
    }

    abstract fun createEntry(initialBuildContext: BuildContext):T

    /**
     * If returns true then the entry has become invalid and must be recreated
     */
    abstract fun didChangeDependencies(buildContext: BuildContext, entry: T): Boolean
}
