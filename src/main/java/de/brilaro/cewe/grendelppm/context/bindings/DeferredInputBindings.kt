/*
 * Keeps a cache of decoded input bitmaps keyed by decoder id and hands them to the renderer as
 * Input objects, decoding in the background at power-of-two sizes. makeAvailable creates or
 * replaces an entry per resource revision and starts a 256-pixel quick load. getBitmap reloads at
 * the size the renderer asks for whenever the cached data is not valid for it. Each LoadingJob
 * runs on a two-thread pool, records itself as its entry's loader and stores decode errors on the
 * entry for getRenderError. The instance lock guards the map, each entry's own lock guards its
 * data, and expireCache deletes entries not used since its previous call.
 */
package de.brilaro.cewe.grendelppm.context.bindings

import android.os.Build
import android.os.Handler
import android.os.Looper
import de.brilaro.cewe.grendelppm.context.bindings.cache.CacheEntry
import de.brilaro.cewe.grendelppm.context.bindings.cache.LoadingContexts
import de.brilaro.cewe.grendelppm.context.bindings.cache.RenderError
import de.brilaro.cewe.grendelppm.context.decoder.InputDecoder
import de.brilaro.cewe.grendelppm.context.decoder.model.InputDecoderException
import de.brilaro.cewe.grendelppm.widget.state.WidgetStateResource
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.grendel.Context
import de.brilaro.grendel.integration.Input
import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.pow
import org.slf4j.LoggerFactory
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * The two callbacks, when set, are posted to the main looper from the loading threads, one after
 * each successful decode and one after each InputDecoderException.
 */
class DeferredInputBindings(private val inputDecoder : InputDecoder,
                            val onImageDecoded: (() -> Unit)?,
                            val onDecoderError: ((imageId: String, Throwable) -> Unit)?) :
        ContextInputBindingsWithErrorCache() {

    /**
     * The cache map, indexed by the InputDecoder id, pointing to a cache entry.
     */
    private val cache = HashMap<String, CacheEntry>()

    /**
     * Resolution of the first quick load of a new entry.
     */
    private val quickLoadResolution = 256

    val loadingContexts = LoadingContexts()

    /**
     * At most two decodes run at the same time; further jobs queue in the pool.
     */
    private val numLoadingThreads = 2
    private val loadingExecutor = Executors.newFixedThreadPool(numLoadingThreads)

    /**
     * Convenience
     */
    private val grendelContext: Context get() = super.getContext()

    /**
     * we track reset cycles to expire resources.
     */
    private var useCycle = Long.MIN_VALUE

    /**
     * Errored entries are deleted and removed so the next makeAvailable for their id builds a
     * fresh entry; removal continues past a failing delete, and only the last such exception is
     * rethrown at the end.
     */
    @Synchronized
    override fun resetRenderError() {
        var ex: Throwable? = null
        // drop all entries which failed to load, so they are loaded again
        cache.entries.removeAll { entry ->
            val cacheEntry = entry.value
            if (cacheEntry.error != null) {
                try {
                    cacheEntry.delete()
                } catch (t: Throwable) {
                    ex = t
                }
                true
            } else {
                false
            }
        }
        ex?.also { throw it }
    }

    /**
     * Pairs each errored entry's id with its stored error; entries without an error are skipped,
     * so an empty list is passed when nothing failed.
     */
    @Synchronized
    override fun getRenderError(): RenderError? {
            val errors: List<Pair<String, Throwable>> = cache.entries.mapNotNull { entry ->
                entry.key to (entry.value.error ?: return@mapNotNull null)
            }
            return RenderError.fromErrorsOrNull(errors)
        }

    /**
     * Only the map lookup holds the instance lock; the entry's own lock is taken afterwards.
     * getValue throws for an unknown id, and checkNotNull throws while no data has been fed to the
     * entry yet.
     */
    override fun getBitmapSize(id: String, outWhSize: IntArray): Unit {
        synchronized(this) {
            cache.getValue(id)
        }.apply {
            synchronized(this) {
                val data = checkNotNull(getMostRecentCacheData())
                outWhSize[0] = data.originalWidth
                outWhSize[1] = data.originalHeight
                // Stamping the current cycle keeps the entry alive through the next expireCache.
                lastUse = useCycle
            }
        }
    }

    override fun getBitmap(id: String, whOutputSize: DoubleArray, inOut_ltrbRegion: DoubleArray): Input {
        val entry = synchronized(this) {
            // Throws NullPointerException when makeAvailable was never called for this id or the
            // entry has since expired.
            cache[id]!!
        }
        synchronized(entry) {
            loadInNewResolution(entry, whOutputSize, inOut_ltrbRegion)
            entry.lastUse = useCycle
            return entry.asInput(grendelContext)
        }
    }

    /**
     * Sizes are rounded up to powers of two; for example, an output of 300x200 asks for 512x256,
     * and with an original of 400x300 the width exceeds 400, so both dimensions fall back to
     * 400x300.
     */
    private fun loadInNewResolution(entry: CacheEntry, outWh: DoubleArray, inOut_ltrbRegion: DoubleArray) {
        var desiredWidth = loadingSize(outWh[0])
        var desiredHeight = loadingSize(outWh[1])
        synchronized(entry) {
            entry.getMostRecentCacheData()?.also {
                // never upsample
                if (desiredWidth > it.originalWidth || desiredHeight > it.originalHeight) {
                    desiredWidth = it.originalWidth
                    desiredHeight = it.originalHeight
                }
            }
            // A new job is started only when the entry reports that its data does not fit this
            // size and region; the running loader is cancelled first so its result does not
            // compete with the new one.
            if (!entry.isValid(desiredWidth, desiredHeight, inOut_ltrbRegion)) {
                entry.loader?.interrupt()
                LoadingJob(entry, desiredWidth, desiredHeight, inOut_ltrbRegion)
            }
        }

    }

    private fun loadingSize(actualSize: Double): Int {
        // Next power of two at or above the size: 256.0 gives 2^8 = 256, and 300.0 gives log2 of
        // about 8.23, so ceil gives 9 and the result is 512.
        return 2.0.pow(ceil(log2(actualSize))).toInt()
    }

    /**
     * Expires all resources which were not requested in the previous [expireCache] cycle.
     * This offers a mechanism so that the cache does not grow too large and makes sure
     * that really only used and actively requested resources survives.
     */
    @Synchronized
    fun expireCache() {
        cache.entries.removeAll { mutableEntry ->
            val entry = mutableEntry.value
            // Entries stamped during the current cycle survive; any other entry has not been
            // requested since the previous call.
            if (entry.lastUse != useCycle) {
                if (entry.isLoading()) {
                    // just in case something is running, wait until its done
                    try {
                        checkNotNull(entry.loader).await()
                    } catch (t: Throwable) {
                        // nothing we can do here anyway
                    }
                }
                entry.delete()
                true
            } else {
                false
            }
        }
        // Advancing the cycle after the sweep means every surviving entry must be used again
        // before the next call or it is deleted then.
        useCycle++
    }

    @Synchronized
    fun makeAvailable(resourceWithNonNullId: WidgetStateResource): LoadingState {
        val id = requireNotNull(resourceWithNonNullId.id)
        val revision = resourceWithNonNullId.revision

        val entry = cache[id]
        if (entry != null) {
            // Same revision: the existing entry and any data already loaded are reused.
            if (entry.revision == revision) {
                entry.lastUse = useCycle
                return entry.state()
            }
            if (entry.isLoading()) {
                // wait for the running job, it still writes into the old entry
                try {
                    checkNotNull(entry.loader).await()
                } catch (t: Throwable) {
                    // nothing we can do here anyway
                }
            }
            entry.delete()
        }

        // The job is submitted before the entry enters the map, but the instance lock keeps other
        // callers from seeing the map until both are done.
        val newEntry = CacheEntry(loadingContexts, id, revision)
        LoadingJob(newEntry, quickLoadResolution, quickLoadResolution)
        cache[id] = newEntry
        newEntry.lastUse = useCycle
        return newEntry.state()
    }

    @Synchronized
    override fun delete() {
        try {
            var ex: Throwable? = null
            // Repeats shutdownNow with a 100-nanosecond wait until the pool reports termination,
            // so running jobs are interrupted again on every pass and interruptions of this thread
            // only cause a retry.
            while (true) {
                try {
                    loadingExecutor.shutdownNow()
                    if (loadingExecutor.awaitTermination(100, TimeUnit.NANOSECONDS)) {
                        break
                    }
                } catch (e: InterruptedException) {
                    // interrupted while waiting, retry
                }
            }
            cache.values.forEach {
                try {
                    it.delete()
                } catch (t: Throwable) {
                    ex = t
                }
            }
            cache.clear()
            try {
                loadingContexts.delete()
            } catch (t: Throwable) {
                ex = t
            }
            // Cleanup of every entry and of the loading contexts is attempted first; only the last
            // exception is rethrown, and it is printed before leaving.
            ex?.also { throw it }
        } catch (t: Throwable) {
            t.printStackTrace()
            throw t
        }
    }

    private inner class LoadingJob(
            val cacheEntry: CacheEntry,
            override val width: Int,
            override val height: Int,
            val ltrbRegion: DoubleArray? = null
    ) : CacheEntry.LoadingJob {
        var future: Future<*>

        init {
            // Registering as loader lets loadInNewResolution, makeAvailable and expireCache
            // interrupt or await this job.
            cacheEntry.loader = this
            val cacheId = cacheEntry.id
            // The revision is captured at submit time and passed to feedBitmap with the decoded
            // bitmap.
            val cacheRevision = cacheEntry.revision

            future = loadingExecutor.submit {
                try {
                    Interrupt.check()
                    val resultBitmap = inputDecoder.decodeImage(cacheId, width
                            , height)
                    cacheEntry.error = null
                    cacheEntry.feedBitmap(grendelContext, resultBitmap.bitmap, resultBitmap.originalWidth, resultBitmap
                            .originalHeight, cacheRevision)
                    if (onImageDecoded != null) {
                        Handler(Looper.getMainLooper()).post(onImageDecoded)
                    }
                } catch (e: InputDecoderException) {
                    // Stored errors are reported by getRenderError and cleared by resetRenderError
                    // or by a later successful decode.
                    cacheEntry.error = e
                    onDecoderError?.also {
                        Handler(Looper.getMainLooper()).post { it(cacheId, e) }
                    }
                } catch (e: InterruptedException) {
                    // loading was cancelled
                } catch (t: Throwable) {
                    // Any other failure is only logged; the entry's error field keeps its previous
                    // value.
                    LoggerFactory.getLogger(javaClass).error("Unknown error loading $cacheId in " +
                            "$width x $height", t)
                }
            }
        }

        override fun isRunning(): Boolean {
            return !future.isDone
        }

        override fun interrupt() {
            // cancel(true) also interrupts the worker thread if the decode has already started.
            future.cancel(true)
        }

        override fun await() {
            // Blocks until the job ends; a cancelled or failed job makes get throw, which the
            // callers catch.
            future.get()
        }
    }

    companion object {
        /**
         * True on Android M (API 23) and later; it is a mutable var, so other code can change it
         * at run time.
         */
        var TEXTURE_UPLOAD_IN_SHARED_CONTEXT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }
}
