/*
 * Supplies a new RuntimeException reporting that no snapshot to roll back to was found.
 */
package de.brilaro.cewe.applib_book.utils

import std.Supplier

internal object UtilPhotobookSnapshotSupplier : Supplier<RuntimeException> {
    override fun get(): RuntimeException {
        return RuntimeException("failed to find a snapshot to rollback to")
    }
}
