/*
 * Scans data sources for JPEG, PNG and WebP images, enriches each image's DTO with pixel size,
 * taken time, location and decoded image info, and turns the results into MaicMedia items.
 * collectMedia drives everything: it may reset the caches, lists unscanned sources through scanDTO
 * and scanRecursive, picks the ids to process in updateMetaData, updates them in parallel with
 * updateMetadata, and maps the updated entries with maic. The object keeps process-wide state in
 * three maps: per-source scan level, per-source DTO lists and per-entry cache entries. Readers
 * take the read lock, while swapping or filling the maps takes the write lock.
 */
package de.brilaro.cewe.applib.core.maic.service

import com.brilaro.wdg.ImageInfo
import com.brilaro.wdg.ds.DTImageInfo
import com.brilaro.wdg.skia.ImageDecoder

import de.obberix.calvin.data.Coordinate
import de.obberix.calvin.data.MediaItem
import de.brilaro.cewe.applib.core.maic.service.model.MaicMedia
import de.brilaro.cewe.applib.core.states.photoselection.DSListRecyclerViewAdapterConstants
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.ds.mediastore.DTLocation

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read

import org.slf4j.LoggerFactory

import std.datasource.DS
import std.datasource.DTO
import std.datasource.DTOBuilder
import std.datasource.DataSource
import std.datasource.DataSourcePool
import std.datasource.abstractions.dao.DTEntryType
import std.datasource.abstractions.dao.DTId
import std.datasource.abstractions.dao.DTLastMod
import std.datasource.abstractions.dao.DTLocalFile
import std.datasource.abstractions.dao.DTMimeType.MimeType
import std.datasource.abstractions.dao.DTPixelRotatedDimension
import std.datasource.abstractions.dao.DTTakenAt
import std.datasource.abstractions.dao.Id
import std.datasource.implementations.DataSourceCache

/**
 *   collects photos from the users datasource and aggregates information about the photos sorted by taken time
 */
object MediaCollector {

    /**
     * Scan settings for one collectMedia call. A non-empty imagesToScan bypasses the source
     * listing entirely, and fastScanLimit only matters when fastScan is true.
     */
    data class Config(
        val pool: DataSourcePool,
        /////  scan parameters
        // ids that can be a path
        val sources: List<Id> = emptyList(),
        val fastScan: Boolean = true,
        val imagesToScan: List<Id> = emptyList(),
        /////  processing data
        val keepOriginalDataSourceId: Boolean = true,
        val resetCache: Boolean = false,
        val executorFactory: () -> ExecutorService = { Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()) },
        /////  global java collector settings
        // all supported photos types
        val mimeTypes: List<MimeType> = listOf(
            MimeType.ImageJpeg,
            MimeType.ImagePng,
            MimeType.ImageWebp,
        ),
        // if fast scan: hard scan limit
        val fastScanLimit: Int = 3000,
    )

    /**
     * Scans whole sources and sets keepOriginalDataSourceId to false, so maic rewrites each item's
     * data source id to "MaicEvents".
     */
    fun maicServiceConfig(
        pool: DataSourcePool,
        sources: List<Id>, fastScan: Boolean
    ) = Config(
        pool = pool,
        sources = sources,
        fastScan = fastScan,
        keepOriginalDataSourceId = false,
    )

    /**
     * Processes only the given image ids. Because imagesToScan is non-empty, the fastScan default
     * has no effect and no scan states change.
     */
    fun coverConfig(
        pool: DataSourcePool,
        images: List<Id>
    ) = Config(
        pool = pool,
        imagesToScan = images
    )

    fun dtoCacheScan(
        pool: DataSourcePool,
    ) {
        // Each cacheIds value becomes an empty source Id. With fastScan false, a first scan lists
        // these sources fully and updates metadata for every image found.
        val ids = DSListRecyclerViewAdapterConstants.cacheIds.map { Id.createEmpty(it) }
        collectMedia(Config(pool = pool, sources = ids, fastScan = false))
    }


    /////  global java collector data types and functions /////////////////////////////////////

    // fast scan must go deeper than dto cache scan. In this case some directories are
    // already scanned for dto but not for metadata.
    enum class ScanState { None, Dto, Fast, Full }

    /**
     * Declared var so resetCache can replace the map with a fresh one under the write lock.
     */
    private var scanState = ConcurrentHashMap<Id, ScanState>()

    /**
     * Registers an unseen id as None. putIfAbsent returns the value another thread inserted first,
     * or null if this insert won, so the result is never null.
     */
    private fun scanState(id: Id): ScanState = scanState[id] ?: scanState.putIfAbsent(id, ScanState.None) ?: ScanState.None

    /**
     * Per source, the image DTOs sorted newest first. It is filled by scanDTO while the write lock
     * is held.
     */
    private var dtoCache = ConcurrentHashMap<Id, List<DTO>>()

    /**
     * Mutable per-image state. Readers and writers synchronize on the entry itself, both in
     * updateMetadata and in the cacheExecutor task.
     */
    data class CacheEntry(
        var dto: DTO,
        var metaDataUpdated: Boolean = false,
        var cached: Boolean = false
    )

    /**
     * Keyed by the image's own Id, shared across all sources and calls until resetCache runs.
     */
    private var mediaCache = ConcurrentHashMap<Id, CacheEntry>()

    // readers hold the read lock, swapping or filling the caches takes the write lock
    private val lock = ReentrantReadWriteLock()

    /**
     * Has zero core threads and at most one worker, which exits after two idle seconds. The deque
     * is unbounded, so cache writes queue up and run one at a time.
     */
    private val cacheExecutor: ExecutorService = ThreadPoolExecutor(0, 1, 2L, TimeUnit.SECONDS, LinkedBlockingDeque(), )


    /////  scan parameter related functions and types /////////////////////////////////////

    private fun updateMetaData(
        config: Config
    ): List<Id> {
        // determine all entry ids whose metadata should be updated:
        // if imagesToScan has elements take these ids,
        // otherwise take the cached dtos of all sources that are already scanned
        val idsToUpdates = mutableListOf<ToUpdate>()
        if (config.imagesToScan.isEmpty()) {
            // a fast scan only takes camera images (dcim, no screenshots) up to fastScanLimit
            config.sources.filter { scanState(it) != ScanState.None }.forEach { path ->
                lock.read {
                    // getOrPut stores an empty list for a source whose state is not None but that
                    // has no cached DTOs yet.
                    for (it in dtoCache.getOrPut(path) { emptyList() }) {
                        if (config.fastScan) {
                            // Example: ".../DCIM/Camera/IMG_1.jpg" lowercases to a path containing
                            // "/dcim/" and is kept. ".../DCIM/Screenshots/a.png" also contains
                            // "screenshot" and is skipped.
                            val absPath = (it.get(DTLocalFile::class.java).get() as File).absolutePath.lowercase()
                            val dcimPaths = absPath.contains(File.separator + "dcim" + File.separator)
                            val forbidden = absPath.contains("screenshot")
                            if (dcimPaths && !forbidden) {
                                idsToUpdates += ToUpdate(id = it.get(DTId::class.java).get() as Id, it)
                            }
                            // idsToUpdates is shared across all sources, so the limit counts the
                            // total. break only leaves this source's loop.
                            if (idsToUpdates.size >= config.fastScanLimit) break
                        } else {
                            idsToUpdates += ToUpdate(id = it.get(DTId::class.java).get() as Id, it)
                        }
                    }
                }
            }
        } else {
            // These entries carry no DTO, so updateMetadata loads each one from the pool with
            // DS.get.
            config.imagesToScan.forEach { idsToUpdates += ToUpdate(it) }
        }
        // skip the metadata update if all sources already reached the requested scan state

        if (config.imagesToScan.isEmpty()) {
            // An early return still yields the ids, and collectMedia keeps only entries already
            // marked metaDataUpdated. For example, a fast scan over sources that are all Full
            // returns at the next check.
            if (config.fastScan && config.sources.all { scanState(it) == ScanState.Fast })
                return idsToUpdates.map { it.id }
            if (config.sources.all { scanState(it) == ScanState.Full })
                return idsToUpdates.map { it.id }
        }

        // Each call gets its own executor, which the finally block shuts down.
        val executor = config.executorFactory()
        val idsLeft = AtomicInteger()

        try {
            idsToUpdates.forEach {
                // The counter is raised before the task is submitted, so the task's decrement can
                // never come before the increment.
                idsLeft.incrementAndGet()
                executor.execute {
                    try {
                        try {
                            updateMetadata(config, it)
                        } catch (e: Throwable) {
                            // A failed image is logged and still counted as finished, so it cannot
                            // block the wait below.
                            LoggerFactory.getLogger(MediaCollector::class.java).error("updateMedia", e)
                        }
                    } finally {
                        idsLeft.decrementAndGet()
                        KotlinWaitNotify.notifyAll(idsLeft)
                    }
                }
            }
            // The count is checked again after each wake-up. The loop ends only when every
            // submitted id has finished, whether it succeeded or failed. The check holds the
            // monitor that notifyAll takes, so a last decrement between check and wait still wakes it.
            synchronized(idsLeft) {
                while (idsLeft.get() > 0) KotlinWaitNotify.wait(idsLeft)
            }
        } finally {
            // shutdownNow also interrupts workers still running when the wait ends by an
            // exception.
            executor.shutdownNow()
        }
        Interrupt.check()
        if (config.imagesToScan.isEmpty()) {
            config.sources.filter { scanState(it) != ScanState.None }.forEach { source ->
                scanState[source] = if (config.fastScan) ScanState.Fast else ScanState.Full
            }
        }
        return idsToUpdates.map { it.id }
    }

    /**
     * dto is null when only the id is known, as with imagesToScan.
     */
    internal data class ToUpdate(
        val id: Id,
        val dto: DTO? = null
    )

    internal fun updateMetadata(
        config: Config,
        toUpdate: ToUpdate
    ) {
        /**
         * On a ConcurrentHashMap, Kotlin's getOrPut inserts with putIfAbsent, so concurrent
         * callers share a single entry even if the default is built twice.
         */
        val cacheEntry = mediaCache.getOrPut(toUpdate.id) { toUpdate.dto?.let { CacheEntry(it) } ?: CacheEntry(DS.get(config.pool, toUpdate.id).get() as DTO) }
        synchronized(cacheEntry) {
            if (!cacheEntry.metaDataUpdated) {
                // If updateDTO yields null (no pixel size), this returns with metaDataUpdated
                // still false. collectMedia then drops the id, and a later update attempt tries
                // again.
                cacheEntry.dto = updateDTO(cacheEntry.dto) ?: return
                cacheEntry.metaDataUpdated = true
                updateDTOCache(config, cacheEntry)
            }
        }
    }

    /**
     * Order matters: reset, list the sources, update metadata, then map the entries under the read
     * lock. Interrupt.check runs between the phases.
     */
    fun collectMedia(config: Config): List<MaicMedia> {
        if (config.resetCache) resetCache()
        Interrupt.check()
        if (config.imagesToScan.isEmpty())
            scanDTO(config)
        Interrupt.check()
        var out = mutableListOf<MaicMedia>()
        val ids = updateMetaData(config)
        // The read lock keeps resetCache and scanDTO from swapping or filling the maps while
        // entries are read.
        lock.read {
            ids.forEach { id ->
                var photo = mediaCache[id]?.let {
                    // all image should be updated!
                    if (!it.metaDataUpdated) return@let null
                    // maic returns null when MediaItem.from rejects the values, and such entries
                    // are left out.
                    maic(config, it)
                }
                if (photo != null) out.add(photo)
            }
        }
        // Drops items whose isToSmall flag is set.
        return out.filter { !it.isToSmall }
    }

    fun resetCache() {
        // A ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so a caller inside
        // lock.read would block forever. Example: one read hold is released, the write lock is
        // taken, then the read hold is retaken. When the thread already holds the write lock,
        // readHolds is 0 because the write lock is reentrant.
        var readHolds = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        repeat(readHolds) {  lock.readLock().unlock() }
        lock.writeLock().lock()
        try {
            dtoCache = ConcurrentHashMap()
            mediaCache = ConcurrentHashMap()
            scanState = ConcurrentHashMap()
        } finally {
            // Retaking the read holds before releasing the write lock downgrades the lock, so no
            // other writer runs in between.
            repeat(readHolds) { lock.readLock().lock() }
            lock.writeLock().unlock()
        }
    }

    private fun scanDTO(config: Config) {
        // Lock-free fast path for the common case where every source was already listed.
        if (config.sources.all { scanState(it) != ScanState.None }) return

        var readHolds = if (lock.writeHoldCount == 0) lock.readHoldCount else 0
        repeat(readHolds) { lock.readLock().unlock() }
        lock.writeLock().lock()
        try {
            // check this again to prevent double scan if two threads are at this point
            if (config.sources.all { scanState(it) != ScanState.None }) return
            // scan all sources that are not scanned yet
            config.sources.filter { scanState(it) == ScanState.None }.forEach {
                // Each source gets a fresh executor and counter, so the wait below covers only
                // that source's tree.
                val executor = config.executorFactory()
                val idsLeft = AtomicInteger()
                val out = mutableListOf<DTO>()
                try {
                    // Subdirectory tasks submit their children before their own finally
                    // decrements, so the counter reaches 0 only after the whole tree is done.
                    scanRecursive(config, it, executor, idsLeft, out)
                    synchronized(idsLeft) {
                        while (idsLeft.get() > 0) KotlinWaitNotify.wait(idsLeft)
                    }
                } finally {
                    executor.shutdownNow()
                }
                Interrupt.check()
                // most recent first
                dtoCache[it] = out.sortedByDescending { it.get(DTTakenAt::class.java).get(0) }
                // Dto means listed only. Fast and Full are set later by updateMetaData after the
                // metadata pass.
                scanState[it] = ScanState.Dto
            }
        } finally {
            repeat(readHolds) { lock.readLock().lock() }
            lock.writeLock().unlock()
        }
    }

    /**
     * Lists one directory and queues a task for each entry. A failed listing returns silently,
     * adding nothing for that path.
     */
    internal fun scanRecursive(
        config: Config,
        path: Id,
        executor: ExecutorService,
        idsLeft: AtomicInteger,
        out: MutableList<DTO>
    ) {
        val result = DS.list(config.pool, path)
        if (!result.isOk) return
        result.get().forEach { dto ->
            Interrupt.check()
            idsLeft.incrementAndGet()
            executor.execute {
                try {
                    // Only regular files and directories are handled, and any other entry type is
                    // ignored.
                    when (dto.get(DTEntryType::class.java).getOrNull()) {
                        DTEntryType.EntryType.Regular -> {
                            runCatching {
                                // The MIME type is guessed from the file path alone. Files whose
                                // type is not in config.mimeTypes are dropped.
                                val type = MimeType.guessGreedy((dto.get(DTLocalFile::class.java).get() as File).absolutePath)
                                // Worker threads add to the same list concurrently, so each add
                                // holds the list's monitor.
                                if (type in config.mimeTypes) synchronized(out) { out.add(dto) }
                            }.onFailure { LoggerFactory.getLogger(MediaCollector::class.java).error("Regular", it) }
                        }
                        DTEntryType.EntryType.Directory -> {
                            runCatching {
                                val recursionPath = (dto.get(DTId::class.java).get() as Id)
                                scanRecursive(config, recursionPath, executor, idsLeft, out)
                            }.onFailure { LoggerFactory.getLogger(MediaCollector::class.java).error("Directory", it) }
                        }
                        else -> {}
                    }
                } finally {
                    idsLeft.decrementAndGet()
                    KotlinWaitNotify.notifyAll(idsLeft)
                }
            }
        }
    }

    /**
     * All three derived values share one ImageInfo holder, so the file is decoded at most once per
     * DTO. When no pixel size is found, null is returned and the entry stays un-updated.
     */
    fun updateDTO(
        dto: DTO
    ): DTO? {
        var imageInfo = AtomicReference<ImageInfo?>(null)
        val newDto = DTOBuilder.define(dto)
        pixelSize(dto, imageInfo)?.let {
            newDto?.put(DTPixelRotatedDimension::class.java, it)
        } ?: return null

        newDto?.put(DTTakenAt::class.java, takenAt(dto, imageInfo))
        newDto?.put(DTLocation::class.java, location(dto, imageInfo))
        // Decoded info is stored only if a value was found on the DTO or decoded from the file.
        imageInfo.get()?.let { newDto?.put(DTImageInfo::class.java, DTImageInfo(it)) }
        return newDto?.create()
    }

    /**
     * Tries, in order: the holder's current value, the DTO's DTImageInfo, then decoding the local
     * file. Each step stops the search once a value is set.
     */
    private fun updateImageInfo(
        dto: DTO,
        imageInfo: AtomicReference<ImageInfo?>
    ) {
        if (imageInfo.get() != null) return
        dto.get(DTImageInfo::class.java).getOrNull()?.let { imageInfo.set(it) }
        if (imageInfo.get() != null) return
        dto.get(DTLocalFile::class.java).getOrNull()?.let { imageInfo.set(ImageDecoder.decodeInfo(it)) }
    }

    private fun pixelSize(
        dto: DTO,
        imageInfo: AtomicReference<ImageInfo?>
    ): DTPixelRotatedDimension? {
        // A dimension already on the DTO is reused without touching the file.
        dto.get(DTPixelRotatedDimension::class.java).getOrNull()?.let { return DTPixelRotatedDimension(it) }
        updateImageInfo(dto, imageInfo)
        return imageInfo.get()?.rotatedSize?.let { DTPixelRotatedDimension(DTPixelRotatedDimension.Dimension(it.width, it.height))}
    }

    private fun takenAt(
        dto: DTO,
        imageInfo: AtomicReference<ImageInfo?>
    ) : DTTakenAt {
        // get(-1) treats a missing value as -1. Example: a stored taken time of 0 is not kept, so
        // the EXIF original date is used if present, otherwise the last-modification time.
        if (dto.get(DTTakenAt::class.java).get(-1).toLong() > 0L) {
            return dto.getAbstraction(DTTakenAt::class.java).get() as DTTakenAt
        }
        updateImageInfo(dto, imageInfo)
        val info = imageInfo.get()
        val exif = info?.exif
        return DTTakenAt(
            when {
                info != null && exif  != null && exif.dateTimeOriginal() != null -> exif.dateTimeOriginal()!!
                else -> (dto.get(DTLastMod::class.java).get() as Long)
            }
        )
    }

    private fun location(
        dto: DTO,
        imageInfo: AtomicReference<ImageInfo?>
    ) : DTLocation? {
        dto.get(DTLocation::class.java).getOrNull()?.let {
            // A stored location is kept only if both coordinates are non-zero and below 720.
            // Example: (0.0, 13.4) fails, so EXIF GPS is tried instead.
            if (it.latitude != 0.0 && it.longitude != 0.0 && it.latitude < 720 && it.longitude < 720)
                return dto.getAbstraction(DTLocation::class.java).get() as DTLocation
        }
        updateImageInfo(dto, imageInfo)
        // Null when the image has no EXIF GPS coordinates.
        return imageInfo.get()?.exif?.gpsCoords()?.let{ DTLocation(DTLocation.CLocation(it.lat, it.lng)) }
    }

    private fun updateDTOCache(
        config: Config,
        entry: CacheEntry
    ) {
        // With no cache data source configured, nothing is written and cached stays false.
        val dataSource: DataSource? = config.pool.cache.asNullable()
        if (!entry.cached && dataSource != null) {
            // The DTO is written right away with false. A second write with true runs later on
            // cacheExecutor, and cached is set only after it, under the entry's monitor.
            DataSourceCache.putDTO(dataSource, entry.dto, false)
            cacheExecutor.submit(Runnable {
                synchronized(entry) {
                    if (!entry.cached) {
                        DataSourceCache.putDTO(dataSource, entry.dto, true)
                        entry.cached = true
                    }
                }
            })
        }
    }


    /////  maic api specific data types and functions ////////////////////////////

    private fun maic(
        config: Config,
        entry: CacheEntry
    ): MaicMedia? {
        val dto = entry.dto
        // With keepOriginalDataSourceId false, the data source id is replaced with "MaicEvents".
        // The changed id is used both as the media item's key and in the MaicMedia.
        val dtId = (dto.get(DTId::class.java).get() as Id).let { if (config.keepOriginalDataSourceId) it else it.setDataSourceId("MaicEvents")}
        val timestamp = (dto.get(DTTakenAt::class.java).get() as Long)
        // This cast relies on metadata having been updated, since updateMetadata only marks
        // entries whose pixel size was set.
        val size = dto.get(DTPixelRotatedDimension::class.java).get() as DTPixelRotatedDimension.Dimension
        val coord = dto.get(DTLocation::class.java).getOrNull()?.let { Coordinate(it.latitude, it.longitude) }
        // A null result from MediaItem.from drops this entry from collectMedia's output.
        val mediaItem = MediaItem.from(
            dtId.toString(),
            timestamp,
            size.width,
            size.height,
            coord,
        ) ?: return null
        return MaicMedia(mediaItem, dtId)
    }
}
