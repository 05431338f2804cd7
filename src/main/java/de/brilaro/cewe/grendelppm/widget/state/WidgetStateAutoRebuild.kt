package de.brilaro.cewe.grendelppm.widget.state

import de.brilaro.cewe.grendelppm.context.BuildContext
import de.brilaro.cewe.grendelppm.context.scope.BuildScopeAutoRebuild
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty

/**
 * Properties made with [observable] ask the tree they were last built in for another build when
 * they change.
 */
class WidgetStateAutoRebuild : WidgetState {
    @Volatile
    private var requestRebuild: (() -> Unit)? = null

    fun <T> observable(initial: T): ReadWriteProperty<Any?, T> =
        Delegates.observable(initial) { _, old, new ->
            if (old != new) {
                requestRebuild?.invoke()
            }
        }

    override fun build(buildContext: BuildContext) {
        requestRebuild = buildContext.getOrNull(BuildScopeAutoRebuild::class.java)?.requestRebuild
    }
}
