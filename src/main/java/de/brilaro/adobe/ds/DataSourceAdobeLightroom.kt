/*
 * Holds the one Lightroom client shared by the authenticator, which sets it, and the query class,
 * which reads it. Each transaction function runs against a new DataSourceAdobeLightroomTransaction
 * built on this source.
 */
package de.brilaro.adobe.ds

import de.brilaro.adobe.client.AdobeLightroomClient
import std.Function
import std.Result
import std.datasource.DSErr
import std.datasource.DataSource
import std.datasource.DataSourceTransaction
import java.io.Closeable

/**
 * An implementation for adobe lightroom api access.
 */
class DataSourceAdobeLightroom  : DataSource, Closeable {
    var client: AdobeLightroomClient? = null
        set(value) {
            // Every assignment first closes the previous client, so a null on logout or a new
            // client after re-authentication leaves only the latest instance open.
            field?.close()
            field = value
        }


    override fun <T : Any?> execute(
        isolationLevel: DataSource.IsolationLevel,
        transactionFunc: Function<Result<T, DSErr>, DataSourceTransaction>
    ): Result<T, DSErr> {
        return transactionFunc.apply(DataSourceAdobeLightroomTransaction(this)) as Result<T, DSErr>
    }

    override fun close() {
        client?.close()
    }

    override fun getId(): String {
        return "adobe_lightroom"
    }

    companion object
}
