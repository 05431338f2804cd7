/*
 * Pulls the snapshot out of a DTO, asserting that the lookup succeeded before returning its value,
 * which may be null.
 */
package de.brilaro.cewe.applib_book.utils

import std.datasource.DTO
import std.datasource.abstractions.dao.DTSnapshot
import std.datasource.abstractions.dao.Snapshot

internal object UtilPhotobookDtoToSnapshot : Function1<DTO, Snapshot?> {
    override fun invoke(it: DTO): Snapshot? {
        return it.get(DTSnapshot::class.java).apply { assertOk() }.get()
    }
}
