package de.brilaro.cewe.grendelppm.context.scope

/**
 * Offers a way to ask for another build; null where nothing is built again (a single preview).
 */
interface BuildScopeAutoRebuild : BuildScope {
    val requestRebuild: (() -> Unit)?
}
