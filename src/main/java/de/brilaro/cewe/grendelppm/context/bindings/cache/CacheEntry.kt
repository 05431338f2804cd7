/*
 * Tracks the cached image for one id and revision while it loads and renders. A loader hands
 * decoded bitmaps to feedBitmap, which stores them as pending data. asInput, called with the
 * render context, promotes pending data into cacheData, uploading a bitmap first if needed, and
 * deletes whatever it replaces. state, isValid and isLoading let callers decide whether to reuse
 * the entry, wait or reload.
 */
package de.brilaro.cewe.grendelppm.context.bindings.cache

import android.graphics.Bitmap
import de.brilaro.cewe.grendelppm.context.bindings.DeferredInputBindings
import de.brilaro.cewe.grendelppm.context.bindings.LoadingState
import de.brilaro.core.concurrent.Interrupt
import de.brilaro.grendel.Context
import de.brilaro.grendel.integration.Input
import kotlin.math.abs
import kotlin.math.min

class CacheEntry(
    private val loadingContexts: LoadingContexts,
    val id: String,
    val revision: Any?
) {
    @get:Synchronized
    @set:Synchronized
    var cacheData: CacheInputData? = null

    @get:Synchronized
    @set:Synchronized
    var pendingCacheData: CacheData? = null

    @get:Synchronized
    @set:Synchronized
    var error: Throwable? = null

    @get:Synchronized
    @set:Synchronized
    var loader: LoadingJob? = null
    var lastUse: Long = Long.MIN_VALUE

    @Synchronized
    fun getMostRecentCacheData(): CacheData? {
        // Pending data is newer than cacheData, so it wins when both exist.
        return pendingCacheData ?: cacheData
    }

    @Synchronized
    private fun swapCacheData(newCacheData: CacheInputData?) {
        newCacheData ?: return
        val oldCacheData = cacheData
        oldCacheData?.delete()
        cacheData = newCacheData

        val oldPendingCacheData = pendingCacheData
        (if (oldPendingCacheData == newCacheData) null else oldPendingCacheData)?.delete()
        pendingCacheData = null
    }

    @Synchronized
    fun asInput(context: Context): Input {
        val pending = pendingCacheData
        swapCacheData(
            when{
                pending is CacheBitmapData -> CacheInputData.fromBitmap(
                    context,
                    pending.bitmap,
                    pending.originalWidth,
                    pending.originalHeight,
                    pending.bitmapROI,
                    pending.revision
                )
                pending is CacheInputData -> pending
                else -> null
            }
        )
        // Throws IllegalStateException when neither pending nor current data has arrived, so
        // callers should only ask once state reports data.
        val data = checkNotNull(cacheData)
        return data.input
    }

    @Synchronized
    fun state(): LoadingState {
        val hasData = getMostRecentCacheData() != null
        val lastError = error
        // An error wins over data: error plus data gives ErrorButAvailable, data alone Success,
        // neither Loading.
        return when {
            lastError != null && hasData -> LoadingState.ErrorButAvailable(lastError)
            lastError != null -> LoadingState.Error(lastError)
            hasData -> LoadingState.Success
            else -> LoadingState.Loading
        }
    }

    @Synchronized
    fun delete() {
        loader?.interrupt()
        cacheData?.delete()
        pendingCacheData?.delete()
        loader = null
    }

    private fun minDifferenceOfSizes(
        srcWidth: Int,
        srcHeight: Int,
        destWidth: Int,
        destHeight: Int
    ): Int {
        // Only the closer dimension counts: 800x600 against 1000x601 gives min(200, 1) = 1.
        return min(abs(srcWidth - destWidth), abs(srcHeight - destHeight))
    }

    @Synchronized
    fun isValid(
        requestWidth: Int,
        requestHeight: Int,
        @Suppress("UNUSED_PARAMETER") inOut_ltrbRegion: DoubleArray
    ): Boolean {
        val l = loader
        val cacheData = getMostRecentCacheData()
        // A revision mismatch invalidates the entry whatever the size. With a running loader at
        // 800x600, a request for 800x640 gives 0 and is valid, while 801x601 gives 1 and is not;
        // with only cached data of 800x600, 801x601 still passes.
        return cacheData?.revision == revision && if (l != null && l.isRunning()) {
            // If we have a running loader, require the request size to match the
            // loader's size.
            minDifferenceOfSizes(requestWidth, requestHeight, l.width, l.height) == 0
        } else if (cacheData != null) {
            // if we have no running loader, we may have a not so great texture, but at
            // least one. So lets allow some difference in size, too.
            minDifferenceOfSizes(
                requestWidth, requestHeight, cacheData.bmpWidth, cacheData.bmpHeight
            ) <= 1
        } else {
            // no current available size data, so this cache should have a running loader
            false
        }
    }

    @Synchronized
    fun isLoading(): Boolean {
        val currentLoader = loader
        return currentLoader?.isRunning() ?: false
    }

    fun feedBitmap(
        parentContext: Context,
        bmp: Bitmap,
        origWidth: Int,
        origHeight: Int,
        revision: Any?
    ) {
        // The data is built outside the lock because uploading can be slow; only the replacement
        // is locked, and the previous pending data is deleted so it is not leaked.
        val newPendingCacheData = createCacheDataFromBitmap(
            parentContext,
            bmp,
            origWidth,
            origHeight,
            revision
        )
        synchronized(this) {
            pendingCacheData?.delete()
            pendingCacheData = newPendingCacheData
        }
    }

    private fun createCacheDataFromBitmap(
        parentContext: Context,
        bmp: Bitmap,
        origWidth: Int,
        origHeight: Int,
        revision: Any?
    ): CacheData {
        if (DeferredInputBindings.TEXTURE_UPLOAD_IN_SHARED_CONTEXT) {
            val context = loadingContexts.getLoadingContext(parentContext)
            // The borrowed loading context is released in the finally block whether the upload
            // succeeds, fails or is interrupted.
            try {
                context.makeCurrent()
                Interrupt.check()
                val data = CacheInputData.fromBitmap(
                    context,
                    bmp,
                    origWidth,
                    origHeight,
                    doubleArrayOf(0.0, 0.0, 0.0, 0.0),
                    revision
                )
                // If the interrupt check after the upload throws, the new input is deleted before
                // rethrowing, since no caller would ever receive it.
                try {
                    Interrupt.check()
                } catch (e: Throwable) {
                    data.delete()
                    throw e
                }
                return data
            } finally {
                Context.makeNoneCurrent()
                loadingContexts.putLoadingContext(context)
            }
        } else {
            // upload texture to current thread's grendel context
            return CacheBitmapData(
                bmp,
                origWidth,
                origHeight,
                doubleArrayOf(0.0, 0.0, 0.0, 0.0),
                revision
            )
        }
    }

    /**
     * A running job's width and height are what isValid compares requests against for an exact
     * match.
     */
    interface LoadingJob {
        val width: Int
        val height: Int
        fun interrupt()
        fun isRunning(): Boolean
        fun await()
    }
}
