package de.obberix.calvin.layout.distribution.data

import de.obberix.calvin.internal.freeze

/**
 * This class represents two pages in a photo book.
 * @param leftPage The left page of the spread
 * @param rightPage The right page of the spread
 */
public data class DoublePage(
    val leftPage: Page = Page(),
    val rightPage: Page = Page()
) {
    /**
     * Omitted sides default to empty pages, so DoublePage() holds two.
     */
    init {
        freeze(this)
    }
}
