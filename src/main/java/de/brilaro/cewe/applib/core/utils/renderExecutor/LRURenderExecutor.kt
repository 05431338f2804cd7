package de.brilaro.cewe.applib.core.utils.renderExecutor

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.view.View

import de.brilaro.lru_executor.LRUCache
import de.brilaro.lru_executor.LRUExecutor

import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Is an LRUExecutor which adds the possibility to bind a requests to a specific View.
 * This helps you to dismiss thumbnail calculations, when the thumbnail holding view is not needed anymore.
 */
class LRURenderExecutor<KeyType, ValueType> private constructor(
    bindings: LRUExecutor.Bindings<KeyType, ValueType>,
    numThreads: Int,
    cache: LRUCache<KeyType, ValueType>
) : LRUExecutor<KeyType, ValueType>(bindings, numThreads, cache) {

    /**
     * Weak keys let a discarded View drop its entry. Values stay strongly held while the view
     * lives, which keeps the current wrapper reachable, because request only gets a weak
     * reference.
     */
    private val dispatchByView = WeakHashMap<View, Dispatch<KeyType, ValueType>>()

    /**
     * Assigns the request of the given key to the given View.
     * If another request with the same View is already requested, the last forwarded callback will override the previous one.
     */
    fun requestByView(view: View, key: KeyType, dispatch: Dispatch<KeyType, ValueType>) {
        // Weak so the wrapper does not keep the view alive.
        val viewRef = WeakReference(view)

        val dispatchForLRURenderExecutor = object : Dispatch<KeyType, ValueType> {
            private fun isValid(): Boolean {
                synchronized(dispatchByView) {
                    // Only the latest wrapper stored for the view is valid. Once the view is
                    // collected, get() returns null, and since no null key is ever stored, the
                    // check fails.
                    return dispatchByView[viewRef.get()] === this
                }
            }

            override fun onValue(key: KeyType, value: ValueType) {
                if (isValid()) {
                    dispatch.onValue(key, value)
                }
            }

            override fun onError(key: KeyType, error: Throwable) {
                if (isValid()) {
                    dispatch.onError(key, error)
                }
            }
        }

        // Registered before request, so a callback that arrives immediately already sees this
        // wrapper as current.
        synchronized(dispatchByView) {
            dispatchByView[view] = dispatchForLRURenderExecutor
        }

        request(
            key,
            WeakReference(
                dispatchForLRURenderExecutor
            )
        )
    }

    companion object {
        /**
         * Creates a LRURenderExecutor with an appropriate LRUCache depending on the memory size of the device the code runs on
         */
        @JvmStatic
        fun <KeyType, ValueType> create(
            context: Context,
            bindings: LRUExecutor.Bindings<KeyType, ValueType>
        ): LRURenderExecutor<KeyType, ValueType> {
            /*
            * Take the maximum on Marshmallow devices with > 1gb total memory and the default for everything else
            */
            val info = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
            val runtimeAndroidVersion = Build.VERSION.SDK_INT
            val totalMemory = info.totalMem
            // The Long literals avoid Int overflow: 1024L * 1024 * 1024 is 1,073,741,824. The
            // cache sizes are 33,554,432 and 16,777,216.
            return if (runtimeAndroidVersion >= Build.VERSION_CODES.M && totalMemory > 1024L * 1024 * 1024)
                LRURenderExecutor<KeyType, ValueType>(
                    bindings,
                    4,
                    LRUCache(bindings, 32L * 1024 * 1024)
                ) // max, dependent on > 1GB total memory

            else
                LRURenderExecutor<KeyType, ValueType>(
                    bindings,
                    2,
                    LRUCache(bindings, 16L * 1024 * 1024)
                ) // default, dependent on <= 1GB total memory
        }
    }
}
