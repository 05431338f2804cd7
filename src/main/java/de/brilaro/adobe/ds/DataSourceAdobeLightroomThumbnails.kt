/*
 * Serves scaled-down Lightroom renditions of an asset. mapSize packs a requested width and height
 * into a ThumbnailMapping id, or refuses sizes outside the allowed range. read unpacks that id,
 * chooses a rendition type from the longer side, and streams the rendition to the consumer the
 * same way the full-size reader does. The packing and unpacking helpers below must stay in step
 * with each other.
 */
package de.brilaro.adobe.ds

import de.brilaro.adobe.client.response.common.RenditionType
import de.brilaro.adobe.ds.dto.lightroom
import de.brilaro.adobe.ds.util.createMissingClientDSErr
import de.brilaro.adobe.ds.util.toDSErrResultOrRethrowInterrupt
import kotlinx.coroutines.runBlocking
import std.ExceptionalFunction
import std.Optional
import std.Result
import std.datasource.DSErr
import std.datasource.abstractions.dao.Id
import std.datasource.abstractions.ds.DSImageThumbnails
import java.io.IOException
import java.io.InputStream

class DataSourceAdobeLightroomThumbnails(private val dataSource: DataSourceAdobeLightroom) :
    DSImageThumbnails {

    /**
     * For 800 x 600 the id is 800 shl 32 or 600 = 3435973837400. Requests such as 0 x 600 or 16384
     * x 10 give none.
     */
    override fun mapSize(width: Int, height: Int): Optional<DSImageThumbnails.ThumbnailMapping> {
        val mapping = this.createThumbnailMapping(width, height)
        return if (isIllegalSize(mapping)) {
            Optional.none()
        } else {
            Optional.some(mapping)
        }
    }

    override fun <Res : Any?> read(
        id: Id, thumbnailMapping: DSImageThumbnails.ThumbnailMapping,
        streamConsumer: ExceptionalFunction<Result<Res, DSErr>, InputStream, IOException>
    ): Result<Res, DSErr> {
        val lId = id.lightroom
            ?: throw IllegalArgumentException("Incompatible id passed to read(): $id")

        // we expect to have an asset id
        val assetId = requireNotNull(lId.assetId) { "Non-item id passed to read(): $id" }

        // The size is checked again because read accepts any mapping passed in, not only those
        // built by mapSize.
        require(!this.isIllegalSize(thumbnailMapping)) {
            "read() called with strange dimensions: " + thumbnailMapping.width + " x " + thumbnailMapping.height
        }

        // The longer side decides the rendition, so 800 x 600 passes 800 to byImageSize.
        val renditionType = RenditionType.byImageSize(this.getSize(thumbnailMapping))

        val client = this.dataSource.client ?: return Result.err(createMissingClientDSErr())
        val catalogEndpoint = client.catalogEndpoint(lId.catalogId)
        // This uses the same blocking fetch, stream closing and error conversion as the full-size
        // reader.
        return try {
            runBlocking {
                catalogEndpoint.assetRendition(assetId, renditionType)
                    .use { stream -> streamConsumer.apply(stream) }
            }
        } catch (throwable: Throwable) {
            throwable.toDSErrResultOrRethrowInterrupt()
        }


    }

    private fun getSize(mapping: DSImageThumbnails.ThumbnailMapping): Int {
        return mapping.width.coerceAtLeast(mapping.height)
    }

    // width is packed into the upper 32 bits of the mapping id
    private val DSImageThumbnails.ThumbnailMapping.width: Int
        get() = (id shr 32).toInt()

    // height is packed into the lower 32 bits of the mapping id
    private val DSImageThumbnails.ThumbnailMapping.height: Int
        get() = (id and 0xFFFFFFFFL).toInt()

    private fun createThumbnailMapping(width: Int, height: Int): DSImageThumbnails.ThumbnailMapping {
        val id: Long = height.toLong() or (width.toLong() shl 32)
        return DSImageThumbnails.ThumbnailMapping.createWithId(id)
    }

    private fun isIllegalSize(mapping: DSImageThumbnails.ThumbnailMapping): Boolean {
        // Both width and height must lie in 1..16383.
        return mapping.width <= 0 || mapping.height <= 0 || mapping.width >= 16384 || mapping.height >= 16384
    }
}
