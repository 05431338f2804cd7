/*
 * Finds the first add-on in the given list whose id equals the passed number, or null if none
 * does.
 */
package de.brilaro.cewe.applib_book.utils

import de.brilaro.cewe.xtci.model.AddOn

internal class UtilPhotobookAddonsWithQuantity(val articleAddons: List<AddOn>) : Function1<Int, AddOn?> {
    override fun invoke(it: Int): AddOn? {
        return articleAddons.firstOrNull { it2 -> it2.id == it }
    }
}
