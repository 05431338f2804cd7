package de.brilaro.cewe.grendelppm.context.scope

import de.brilaro.grendel.xml.Container

/**
 * Offers the root of the scene, against which positions in it are computed.
 */
interface BuildScopeRootElement : BuildScope {
    val rootElement: Container
}
