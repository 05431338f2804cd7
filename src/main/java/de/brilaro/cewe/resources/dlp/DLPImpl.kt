/*
 * Serves design categories, designs and font families from a remote client built from the client's
 * settings, with an optional string cache in front of it. Each cached getter builds a key from its
 * method name, the config hash and usually the request hash, then reads the cache with the
 * request's expiry. On a miss it throws ResourceNotFound if useCachedDataOnly is set; otherwise it
 * fetches and writes the result back. Stream downloads and the plain preview URL skip the cache,
 * and every failure passes through rethrow. fromCache and toCache are synchronized on the
 * instance, so cache reads and writes never overlap.
 */
package de.brilaro.cewe.resources.dlp

import de.obberix.dlp.DLP
import de.obberix.dlp.DLPConfig
import de.obberix.dlp.model.Design
import de.obberix.dlp.model.DesignCategory
import de.obberix.dlp.model.FontFamily
import de.obberix.dlp.model.flatten
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.ds.onlineassets.CWClient
import std.Err
import std.None
import std.Result
import std.datasource.DSErr
import java.io.OutputStream
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * When cache is null every read misses and every write returns an error, so the getters always
 * fetch, or throw ResourceNotFound when only cached data is allowed.
 */
class DLPImpl(cwClient: CWClient, private val cache: DLPCache?) : DLCManager.DLP {
    private val dlp =
        DLP(DLPConfig(cwClient.alternateApiLink, cwClient.clientId.toString(), cwClient.version.toString(), cwClient.language, cwClient.keyaccount))

    @Throws(InterruptedException::class, Err.ErrException::class)
    override fun getCategories(request: DLCManager.DLP.GetCategories): List<DesignCategory> {
        fun req() = dlp.designCategories(DLP.DesignCategoriesRequest(request.productOrderTxt))
        try {
            // Requests with equal hash codes under the same config share one entry; a different
            // config hash gives a separate entry.
            val key: String = "getCategories" + dlp.config.hashCode() + request.hashCode()
            val cached = fromCache(key, request.expiry, ListSerializer(DesignCategory.serializer()))
            if (cached.isOk) return cached.get()
            // A miss covers an absent, expired, empty or undecodable entry, since fromCache
            // reports all of these as errors.
            if (request.useCachedDataOnly) throw DSErr(DSErr.DSErrType.ResourceNotFound).asException()
            // The write result is ignored, so a failed cache write never fails the call.
            return req().also { toCache(key, ListSerializer(DesignCategory.serializer()), it) }
        } catch (e: Throwable) {
            throw rethrow(e)
        }
    }

    @Throws(InterruptedException::class, Err.ErrException::class)
    override fun getDesignsForCategory(request: DLCManager.DLP.GetDesignsForCategory): List<Design> {
        fun req() = dlp.designs(DLP.DesignsRequest(request.productOrderTxt, request.categoryId))
        try {
            val key: String = "getDesignsForCategory" + dlp.config.hashCode() + request.hashCode()
            val cached = fromCache(key, request.expiry, ListSerializer(Design.serializer()))
            if (cached.isOk) return cached.get()
            if (request.useCachedDataOnly) throw DSErr(DSErr.DSErrType.ResourceNotFound).asException()
            return req().also { list ->
                toCache(key, ListSerializer(Design.serializer()), list)
                // Each design is also stored under the key getDesign builds. A later getDesign
                // hits this entry only when its request hashes the same as a GetDesign built from
                // the id alone.
                list.forEach { design -> // store all designs for category individually
                    toCache("getDesign" + dlp.config.hashCode() + DLCManager.DLP.GetDesign(design.designElementId).hashCode(), Design.serializer(), design)
                }
            }
        } catch (e: Throwable) {
            throw rethrow(e)
        }
    }

    @Throws(InterruptedException::class, Err.ErrException::class)
    override fun getAllDesigns(request: DLCManager.DLP.GetAllDesigns): List<Design> {
        // Flattens the category tree and skips categories with no elements, so only non-empty
        // categories cost a request. Each request goes through the cached getDesignsForCategory.
        val list = getCategories(DLCManager.DLP.GetCategories(request.productOrderTxt)).flatten().filter { it.numberOfElements > 0 }
            .flatMap { getDesignsForCategory(DLCManager.DLP.GetDesignsForCategory(request.productOrderTxt, it.id)) }
        // A design listed in several categories is kept once, in its first position.
        return list.distinctBy { it.designElementId }
    }

    @Throws(InterruptedException::class, Err.ErrException::class)
    override fun getDesign(request: DLCManager.DLP.GetDesign): Design {
        fun req() = dlp.design(DLP.DesignRequest(request.designElementId))
        try {
            val key: String = "getDesign" + dlp.config.hashCode() + request.hashCode()
            val cached = fromCache(key, request.expiry, Design.serializer())
            if (cached.isOk) return cached.get()
            if (request.useCachedDataOnly) throw DSErr(DSErr.DSErrType.ResourceNotFound).asException()
            return req().also { toCache(key, Design.serializer(), it) }
        } catch (e: Throwable) {
            throw rethrow(e)
        }
    }

    /**
     * The download streams straight into the caller's stream and is never cached.
     */
    override fun getDesign(request: DLCManager.DLP.DownloadDesign, stream: OutputStream) {
        try {
            dlp.design(DLP.DesignDownloadRequest(request.designElementId), stream)
        } catch (e: Throwable) {
            throw rethrow(e)
        }
    }

    override fun getFonts(request: DLCManager.DLP.GetFonts): List<FontFamily> {
        fun req() = dlp.fontFamilies()
        try {
            // The request hash is not part of this key, so every GetFonts request under one config
            // shares a single entry.
            val key: String = "getFonts" + dlp.config.hashCode()
            val cached = fromCache(key, request.expiry, ListSerializer(FontFamily.serializer()))
            if (cached.isOk) return cached.get()
            if (request.useCachedDataOnly) throw DSErr(DSErr.DSErrType.ResourceNotFound).asException()
            return req().also { toCache(key, ListSerializer(FontFamily.serializer()), it) }
        } catch (e: Throwable) {
            throw rethrow(e)
        }
    }

    override fun getFont(request: DLCManager.DLP.GetFont): FontFamily {
        fun req() = dlp.fontFamily(DLP.FontFamilyRequest(request.family))
        try {
            val key: String = "getFont" + dlp.config.hashCode() + request.hashCode()
            val cached = fromCache(key, request.expiry, FontFamily.serializer())
            if (cached.isOk) return cached.get()
            if (request.useCachedDataOnly) throw DSErr(DSErr.DSErrType.ResourceNotFound).asException()
            return req().also { toCache(key, FontFamily.serializer(), it) }
        } catch (e: Throwable) {
            throw rethrow(e)
        }
    }

    override fun getFont(request: DLCManager.DLP.DownloadFont, stream: OutputStream) {
        try {
            dlp.fontFamily(DLP.FontFamilyDownloadRequest(request.family), stream)
        } catch (e: Throwable) {
            throw rethrow(e)
        }
    }

    // interrupts become an InterruptedException, anything else a DSErr exception
    private fun rethrow(e: Throwable): Throwable {
        // An interrupt becomes a fresh InterruptedException, and the original cause is dropped.
        return if (Interrupt.isInterrupt(e)) {
            InterruptedException()
        } else {
            DSErr.auto(e).asException()
        }
    }

    @Synchronized
    private fun <T : Any> fromCache(key: String, expiry: Long, strategy: DeserializationStrategy<T>): Result<T, DSErr> {
        if (cache == null) return Result.err(DSErr(DSErr.DSErrType.ResourceNotFound))
        val result = cache.read(key)
        if (result.hasErr()) return Result.err(result.err)
        return try {
            // The stored string is a CacheEntry whose json field holds the payload as a nested
            // JSON string.
            val entry = Json.decodeFromString(CacheEntry.serializer(), result.get() as String)
            if (entry.json == null || entry.isExpired(expiry)) {
                Result.err(DSErr(DSErr.DSErrType.ResourceNotFound))
            } else {
                // The payload is decoded with the caller's strategy. A decoding failure lands in
                // the catch below and counts as a miss.
                Result.ok(Json.decodeFromString(strategy, entry.json!!))
            }
        } catch (e: Throwable) {
            Result.err(DSErr.auto(e))
        }
    }

    @Synchronized
    private fun <T : Any> toCache(key: String, strategy: SerializationStrategy<in T>, value: T): Result<None, DSErr> {
        if (cache == null) return Result.err(DSErr(DSErr.DSErrType.ResourceNotFound))
        return try {
            // encodeDefaults is needed because timestamp has an initializer. Without it timestamp
            // would be left out, decoding would reset it to the current time, and entries would
            // never look old.
            val j = Json { encodeDefaults = true }
            val jsonString = j.encodeToString(strategy, value)
            val valueEntry = j.encodeToString(CacheEntry.serializer(), CacheEntry(jsonString))
            cache.write(key, valueEntry)
        } catch (e: Throwable) {
            Result.err(DSErr.auto(e))
        }
    }

    @Serializable
    class CacheEntry(var json: String? = null) {
        /**
         * On construction this holds the creation time. When the entry is decoded, it takes the
         * stored value instead.
         */
        private val timestamp: Long = System.currentTimeMillis()

        fun isExpired(expiry: Long): Boolean {
            return when {
                expiry == 0L -> true // zero expiry: entry always counts as expired
                expiry < 0L -> false // negative expiry: entry never expires
                else -> System.currentTimeMillis() >= timestamp + expiry
            }
        }
    }

    override fun getDesignPreviewUrl(request: DLCManager.DLP.DesignPreviewUrl): String {
        return dlp.designPreviewUrl(DLP.DesignPreviewUrl(request.design, request.previewSize, request.previewIndex, request.previewOrientation))
    }

    @Throws(InterruptedException::class, Err.ErrException::class)
    override fun getDesignPreviewUrl(request: DLCManager.DLP.DesignPreviewUrlByDesignElementId): String {
        // Loads the design through getDesign, so the cache applies, then builds the URL from it
        // and the request's preview settings.
        return getDesignPreviewUrl(DLCManager.DLP.DesignPreviewUrl(getDesign(DLCManager.DLP.GetDesign(request.designElementId)), request))
    }
}
