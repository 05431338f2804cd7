/*
 * A DataSource backed by its own directory under the app's cache dir, with every transaction
 * delegated to a path subset of the default VFS rooted there. Both the directory and the delegate
 * are created lazily on first use. delete removes the directory and everything in it.
 */
package de.brilaro.cewe.applib.core.utils.renderExecutor

import android.content.Context

import java.io.File
import java.util.UUID

import std.Function
import std.Result
import std.datasource.DS
import std.datasource.DSErr
import std.datasource.DataSource
import std.datasource.DataSourceTransaction
import std.datasource.VFS
import std.datasource.abstractions.dao.Path
import std.datasource.abstractions.ds.DSPathSubSet

class TempDataSource(context: Context) : DataSource {
    internal val tmp: File by lazy {
        // The path is cacheDir/tempDS/<random UUID>, so each instance gets a separate directory;
        // mkdirs also creates the parent directories.
        File(context.cacheDir, getId() + "/" + UUID.randomUUID()).apply { mkdirs() }
    }

    private val delegate: DataSource by lazy {
        // Reading tmp here forces the directory to exist before the subset is built, and the
        // subset is registered under the id from getId.
        DS.executeTransaction(VFS.getDefault(), DataSource.IsolationLevel.Default) { src: DataSourceTransaction ->
            Result.ok<DataSource, DSErr>(
                src.getAbstraction(DSPathSubSet::class.java).get().subset(getId(), Path.parse(tmp.absolutePath).get()).get()
            )
        }.get()
    }

    override fun getId(): String = "tempDS"

    override fun <T> execute(isolationLevel: DataSource.IsolationLevel, transactionFunc: Function<Result<T, DSErr>, DataSourceTransaction>): Result<T, DSErr> {
        return delegate.execute<T>(isolationLevel, transactionFunc)
    }

    fun delete() {
        // If tmp was never used, this first creates the directory and then removes it.
        tmp.deleteRecursively()
    }
}
