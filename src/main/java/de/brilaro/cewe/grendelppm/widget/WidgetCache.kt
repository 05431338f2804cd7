/*
 * Keeps one child widget, creates it through createEntry on the first build or when
 * didChangeDependencies reports a change, then delegates building to it.
 */
package de.brilaro.cewe.grendelppm.widget

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.grendel.xml.Container

abstract class WidgetCache<T : Widget> : Widget {
    private lateinit var entry: T

    override fun build(buildContext: BuildContext, container: Container): Boolean {
        if (this::entry.isInitialized) {
            if (didChangeDependencies(buildContext, entry)) {
                entry = createEntry(buildContext)
            }
        } else {
            entry = createEntry(buildContext)
        }
        return entry.build(buildContext, container)
    }

    /**
     * Whatever it returns replaces the previous entry.
     */
    abstract fun createEntry(initialBuildContext: BuildContext): T
    abstract fun didChangeDependencies(buildContext: BuildContext, entry: T): Boolean
}
