package de.brilaro.view_navigation

import de.brilaro.view_navigation.detail.ViewBackstackImpl

/**
 * The views left by forward navigation, oldest first, as restorable nodes.
 */
interface IViewBackstack {
    fun nodes(): MutableList<ViewBackstackImpl.Node>
}
