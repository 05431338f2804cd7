/*
 * Reads the full-size rendition of a Lightroom asset for an id-based read request. read first
 * narrows the id to a Lightroom id. It then asks the catalog endpoint of the data source's current
 * client for the rendition and passes the stream to the caller's consumer, blocking until the
 * suspend call returns.
 */
package de.brilaro.adobe.ds

import de.brilaro.adobe.client.response.common.RenditionType
import de.brilaro.adobe.ds.dto.lightroom
import de.brilaro.adobe.ds.util.createMissingClientDSErr
import de.brilaro.adobe.ds.util.toDSErrResultOrRethrowInterrupt
import kotlinx.coroutines.runBlocking
import std.ExceptionalFunction
import std.Result
import std.datasource.DSErr
import std.datasource.abstractions.dao.Id
import std.datasource.abstractions.ds.DSIdRead
import java.io.IOException
import java.io.InputStream

class DataSourceAdobeLightroomReader(private val dataSource: DataSourceAdobeLightroom) : DSIdRead {
    override fun <Res : Any?> read(
        id: Id,
        streamConsumer: ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException>
    ): Result<Res, DSErr> {
        // Ids of another kind, or ids without an asset id, raise exceptions before the try block,
        // so they are not turned into DSErr results.
        val lId = id.lightroom
            ?: throw IllegalArgumentException("Incompatible id passed to read(): $id")

        // we expect to have an asset id
        requireNotNull(lId.assetId) { "Non-item id passed to read(): $id" }

        // A missing client gives an error result, not an exception.
        val client = this.dataSource.client ?: return Result.err(createMissingClientDSErr())
        val catalogEndpoint = client.catalogEndpoint(lId.catalogId)
        // Consumer failures are caught as well, and use closes the stream even when the consumer
        // throws.
        return try {
            runBlocking {
                catalogEndpoint.assetRendition(lId.assetId, RenditionType.fullsize)
                    .use { stream -> streamConsumer.apply(stream) }
            }
        } catch (throwable: Throwable) {
            throwable.toDSErrResultOrRethrowInterrupt()
        }
    }
}
