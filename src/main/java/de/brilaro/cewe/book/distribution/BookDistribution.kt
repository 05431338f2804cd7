package de.brilaro.cewe.book.distribution

import std.datasource.abstractions.dao.Id

/**
 * Which photos go on which page of a photobook: per double page the photos of its left and right
 * page (null where the double page has no such page: the first has no left, the last no right).
 */
class BookDistribution(val doublePages: List<DoublePage>) {

    class DoublePage(var left: List<PageElement>?, var right: List<PageElement>?) {

        class PageElement(val photoId: Id)
    }
}
