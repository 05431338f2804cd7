/*
 * Rolls a data-source transaction back to a given snapshot: it asks the transaction for its
 * reverse-commit abstraction and, if that succeeds, reverse-commits to the snapshot, otherwise
 * passing the error through.
 */
package de.brilaro.cewe.applib_book.utils

import de.brilaro.cewe.book.CWProjectBook
import std.Function
import std.None
import std.Result
import std.datasource.DSErr
import std.datasource.DataSourceTransaction
import std.datasource.abstractions.dao.Snapshot
import std.datasource.abstractions.ds.DSTransactionReverseCommit

internal class UtilPhotobookRollbackTransaction<R, V>(val project: CWProjectBook, val snapshot: Snapshot) : Function<Result<None, DSErr>, DataSourceTransaction> {
    override fun apply(t: DataSourceTransaction): Result<None, DSErr> {
        return t.getAbstraction(DSTransactionReverseCommit::class.java).flatMap{ it -> it.reverseCommit(snapshot) }
    }
}
