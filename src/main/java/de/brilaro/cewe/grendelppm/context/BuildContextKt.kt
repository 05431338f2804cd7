/*
 * Provides reified lookups of a BuildScope from a BuildContext's scope; getScope throws
 * NullPointerException with a hint when the scope is absent.
 */
package de.brilaro.cewe.grendelppm.context

import de.brilaro.cewe.grendelppm.context.scope.BuildScope

inline fun <reified T : BuildScope> BuildContext.getScope(): T? {
    return getScopeOrNull()
        ?: throw NullPointerException("build scope ${T::class.java} not found. Did you forgot to insert it to BuildContext.createFromZipInputStream ?")
}

inline fun <reified T : BuildScope> BuildContext.getScopeOrNull(): T? {
    return scope?.getOrNull(T::class.java)
}
