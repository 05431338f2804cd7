/*
 * Answers DSQuery requests by reading the current client from the shared data source and handing
 * the consumer an iterator over Lightroom entries. A query is first tried as a lookup by id, then
 * as a listing of a parent's children. The first form that matches decides the iterator, and any
 * other query is reported as not supported. getCapabilities declares those two queries together
 * with the isolation levels, abstractions and projections this source guarantees.
 */
package de.brilaro.adobe.ds

import de.brilaro.adobe.ds.dto.singleDtoIterator
import de.brilaro.adobe.ds.dto.childrenDtoIterator
import de.brilaro.adobe.ds.util.createMissingClientDSErr
import de.brilaro.adobe.ds.util.toDSErrResultOrRethrowInterrupt
import std.Function
import std.Result
import std.datasource.DSErr
import std.datasource.DTO
import std.datasource.DataSource
import std.datasource.Iterator
import std.datasource.abstractions.dao.DTDisplayName
import std.datasource.abstractions.dao.DTEntryType
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.DTLastMod
import std.datasource.abstractions.dao.DTParentId
import std.datasource.abstractions.dao.DTRevision
import std.datasource.abstractions.ds.DSIdRead
import std.datasource.abstractions.ds.DSImageThumbnails
import std.datasource.abstractions.ds.DSQuery
import std.datasource.abstractions.ds.DSRemote
import std.datasource.cts.Capabilities
import std.datasource.cts.queries.Queries
import std.datasource.cts.queries.QueryByFilterId
import std.datasource.cts.queries.QueryByFilterIdChildren

class DataSourceAdobeLightroomQuery(private val dataSource: DataSourceAdobeLightroom) : DSQuery {
    override fun <T : Any?> withEntries(
        query: DSQuery.Query,
        consumer: Function<Result<T, DSErr>, Iterator<DTO>>
    ): Result<T, DSErr> {
        return try {
            // The client is read once, so the null check and the later calls use the same
            // instance. It is null until authentication succeeds, and again after logout.
            val cli = dataSource.client
            if (cli != null) {
                // A null here means the query is not a by-id query, so the children form is tried
                // next.
                val q = Queries.getMaster(QueryByFilterId::class.java).apply(query).asNullable()
                if (q != null) {
                    val display = cli.singleDtoIterator(q.id)
                    // The consumer's result is returned as it is. The cast only adjusts its
                    // generic type.
                    return consumer.apply(display) as Result<T, DSErr>
                }
                val qb = Queries.getMaster(QueryByFilterIdChildren::class.java)
                    .apply(query).asNullable()
                if (qb != null) {
                    val display = cli.childrenDtoIterator(qb.parentId)
                    return consumer.apply(display) as Result<T, DSErr>
                }
                // A query that matches neither form ends here as QueryNotSupported.
                Result.err(DSErr(DSErr.DSErrType.QueryNotSupported))
            } else {
                Result.err(createMissingClientDSErr())
            }
        } catch (t: Throwable) {
            // Failures in the iterator helpers or in the consumer are converted here too, because
            // both run inside this try.
            t.toDSErrResultOrRethrowInterrupt()
        }
    }

    override fun getCapabilities(): Result<Capabilities, DSErr> {
        val b = Capabilities.CapabilitiesBuilder.declare()
        b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterId::class.java)))
        b.addQuery(Capabilities.Cap.guaranteed(Queries.getMaster(QueryByFilterIdChildren::class.java)))
        b.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Default))
        b.addIsolation(Capabilities.Cap.guaranteed(DataSource.IsolationLevel.Best))
        b.addAbstraction(Capabilities.Cap.guaranteed(DSRemote::class.java))
        b.addAbstraction(Capabilities.Cap.guaranteed(DSIdRead::class.java))
        b.addAbstraction(Capabilities.Cap.guaranteed(DSImageThumbnails::class.java))
        b.addProjection(Capabilities.Cap.guaranteed(DTId::class.java))
        b.addProjection(Capabilities.Cap.guaranteed(DTParentId::class.java))
        b.addProjection(Capabilities.Cap.guaranteed(DTLastMod::class.java))
        b.addProjection(Capabilities.Cap.guaranteed(DTEntryType::class.java))
        b.addProjection(Capabilities.Cap.guaranteed(DTRevision::class.java))
        b.addProjection(Capabilities.Cap.guaranteed(DTDisplayName::class.java))
        return Result.ok(b.create())
    }
}
