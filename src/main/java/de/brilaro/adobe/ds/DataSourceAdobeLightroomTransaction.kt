/*
 * Hands out Lightroom implementations of data-source abstractions, chosen by the interface class
 * the caller asks for. Each call builds a new object around the shared data source.
 */
package de.brilaro.adobe.ds

import std.Result
import std.datasource.DSErr
import std.datasource.DataSourceTransaction
import std.datasource.abstractions.ds.DSAuthenticationOAuth2
import std.datasource.abstractions.ds.DSIdRead
import std.datasource.abstractions.ds.DSImageThumbnails
import std.datasource.abstractions.ds.DSLogout
import std.datasource.abstractions.ds.DSQuery
import std.datasource.abstractions.ds.DSRemote

class DataSourceAdobeLightroomTransaction(private val datasource: DataSourceAdobeLightroom) :
    DataSourceTransaction {
    /**
     * Matching uses equality with the Class object, so only the exact interface classes listed
     * here are recognised. Any other class gives an AbstractionNotAvailable error result rather
     * than an exception. The unchecked cast to T relies on each branch returning an implementation
     * of the requested interface.
     */
    override fun <T : Any?> getAbstraction(abstraction: Class<T>): Result<T, DSErr> {
        return when (abstraction) {
            DSAuthenticationOAuth2::class.java -> Result.ok(
                DataSourceAdobeLightroomAuthenticator(
                    this.datasource
                ) as T
            )

            // Logout is served by the same authenticator class as OAuth2 sign-in, but as a
            // separate instance.
            DSLogout::class.java -> Result.ok(
                DataSourceAdobeLightroomAuthenticator(this.datasource) as T
            )

            DSQuery::class.java -> Result.ok(
                DataSourceAdobeLightroomQuery(this.datasource) as T
            )

            DSIdRead::class.java -> Result.ok(
                DataSourceAdobeLightroomReader(this.datasource) as T
            )

            DSImageThumbnails::class.java -> Result.ok(
                DataSourceAdobeLightroomThumbnails(this.datasource) as T
            )

            // DSRemote needs no members here, so an empty object is enough to report this
            // abstraction as available.
            DSRemote::class.java -> Result.ok(object : DSRemote {} as T)
            else -> Result.err(
                DSErr(DSErr.DSErrType.AbstractionNotAvailable)
            )
        }
    }
}
