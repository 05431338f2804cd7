package de.brilaro.lru_executor

import de.brilaro.core.concurrent.Interrupt
import de.brilaro.core.log.Log
import java.io.Closeable
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * LRUExecutor maps a key to some value. Since we expect that the value is expensive to compute, a lru
 * cache and some async execution is used. The LRUExecutor guarantees that only a value corresponding to a particular
 * key is calculated at the same time, but the values which are available first are also dispatched first. Thus it can
 * happen that a value for a later request is calculated and dispatched before a value for an earlier request.
 */
open class LRUExecutor<KeyType, ValueType>(val bindings: Bindings<KeyType, ValueType>, threadCount: Int = 4, val cache: LRUCache<KeyType, ValueType> = LRUCache(bindings)) : Closeable {
    class WorkerThread<KeyType, ValueType>(val queue: LinkedList<QueueEntry<KeyType, ValueType>>, val stop: AtomicBoolean, private val executor: Executor) : Thread() {
        override fun run() {
            // The loop runs inside `threadCountExecutor` on this same thread so the number of live
            // workers is tracked and the last one to leave triggers the exit callback.
            executor.execute {
                while (!stop.get()) {
                    try {
                        var next: QueueEntry<KeyType, ValueType>? = null
                        synchronized(queue) {
                            while (null == next) {
                                // Running entries stay in the queue until `processEntry` removes
                                // them, so a key is never picked by two workers. A new request for
                                // a running key attaches to that same entry.
                                next = queue.firstOrNull { !it.running }
                                if (null == next) {
                                    (queue as java.lang.Object).wait()
                                }
                            }

                            if (stop.get()) {
                                return@execute
                            }
                            next!!.running = true
                        }

                        try {
                            next!!.runnable()
                        } catch (e: Throwable) {
                            Interrupt.rethrow(e)
                            Log.e(javaClass, e)
                            throw e
                        }
                    } catch (throwable: Throwable) {
                        // An interrupt ends this worker; any other failure is logged and the
                        // worker keeps taking entries.
                        if (Interrupt.traceContainsInterrupt(throwable)) {
                            return@execute
                        } else {
                            Log.e(LRUExecutor::class.java, throwable)
                        }

                    }

                }
            }

        }

    }

    /**
     * Equality and hash use only the key, matching the one-entry-per-key rule of the queue.
     */
    class QueueEntry<KeyType, ValueType>(val key: KeyType) {

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other !is QueueEntry<*, *>) {
                return false
            }

            return key == other.key
        }

        override fun hashCode(): Int {
            return key?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "QueueEntry(key=$key)"
        }

        var running: Boolean = false
        var invalidated: Boolean = false
        lateinit var runnable: () -> Unit

        private var dispatch: LinkedList<WeakReference<Dispatch<KeyType, ValueType>>> = LinkedList()


        @Synchronized
        fun addDispatch(dispatch: WeakReference<out Dispatch<KeyType, ValueType>>) {
            this.dispatch.addLast(dispatch as WeakReference<Dispatch<KeyType, ValueType>>?)
        }

        @Synchronized
        @Throws(InterruptedException::class)
        fun dispatchValue(value: ValueType) {
            // Receivers are weakly held; collected ones are skipped. A receiver whose `onValue`
            // throws gets that error through its own `onError`.
            dispatch.forEach { ref ->
                try {
                    ref.get()?.onValue(key, value)
                } catch(e: Throwable) {
                    Interrupt.rethrow(e)
                    ref.get()?.onError(key, e)
                }
            }
        }

        @Synchronized
        fun dispatchError(error: Throwable) {
            dispatch.forEach {
                it.get()?.onError(key, error)
            }
        }


    }

    interface Bindings<KeyType, ValueType> : LRUCache.Bindings<KeyType, ValueType> {
        /**
         * Computes the value for the given key.
         */
        @Throws(InterruptedException::class)
        fun compute(key: KeyType): ValueType
    }

    interface Dispatch<KeyType, in ValueType> {
        fun onValue(key: KeyType, value: ValueType)

        /**
         * If the async value computation crashes.
         */
        fun onError(key: KeyType, error: Throwable)
    }

    private val queue = LinkedList<QueueEntry<KeyType, ValueType>>()
    private val processQueue = LinkedList<QueueEntry<KeyType, ValueType>>()
    private val stop = AtomicBoolean(false)
    private val threads: Array<WorkerThread<KeyType, ValueType>>
    private var _onLastWorkerThreadExit: Runnable? = null

    /**
     * An executor which counts the thread and if the last one exits, the onLastWorkerThreadExit is invoked.
     */
    private val threadCountExecutor = object : Executor {
        private val currentThreadCount = AtomicInteger(0)

        override fun execute(command: Runnable) {
            try {
                currentThreadCount.incrementAndGet()
                command.run()
            } finally {
                // The callback runs on whichever worker thread exits last.
                if (currentThreadCount.decrementAndGet() == 0) {
                    _onLastWorkerThreadExit?.run()
                }
            }

        }

    }

    init {
        threads = Array(threadCount) { index ->
            WorkerThread(queue, stop, threadCountExecutor).apply {
                name = LRUExecutor.toString() + " Thread " + index
                start()
            }
        }
    }

    /**
     * Optional callback which is called during the last thread exit, e.g. to kill a pool.
     */
    fun setOnLastWorkerThreadExit(onExit: Runnable) {
        _onLastWorkerThreadExit = onExit
    }

    /**
     * Advice to prefetch all keys as soon and fast as possible. An already pending key is moved
     * to the front of the queue instead.
     */
    fun prefetch(keys: Iterable<KeyType>) {
        synchronized(queue) {
            // Each request inserts at the front, so reversing keeps the given order: keys [a, b,
            // c] end up queued as a, b, c at the head. Holding the lock stops workers from taking
            // a half-inserted batch.
            keys.reversed().forEach { key ->
                request(key, WeakReference<Dispatch<KeyType, ValueType>?>(null))
            }
        }
    }

    fun request(key: KeyType, dispatch: WeakReference<out Dispatch<KeyType, ValueType>?>) {
        synchronized(queue) {
            try {
                var entry = queue.firstOrNull { it.key == key } // TODO that is slow, use hmap or use better integrity between cache and this queue?
                if (null != entry) {
                    // re-use existing entry and move it to the front of the queue
                    entry.addDispatch(dispatch)
                    // Moving the entry to the front serves the latest request first.
                    queue.remove(entry)
                    queue.addFirst(entry)
                } else {
                    // add new entry to start for fast results
                    entry = QueueEntry(key)
                    entry.runnable = {
                        processEntry(bindings, queue, cache, entry)
                    }
                    entry.addDispatch(dispatch)
                    queue.addFirst(entry)
                }

                // TODO sort queue when full, we could otherwise leak objects to long?
            } finally {
                // Wakes workers blocked in `queue.wait()`, even if the insert failed.
                (queue as java.lang.Object).notifyAll()
            }
        }
    }

    private companion object {

        fun <KeyType, ValueType> processEntry(bindings: Bindings<KeyType, ValueType>, queue: LinkedList<QueueEntry<KeyType, ValueType>>, cache: LRUCache<KeyType, ValueType>, entry: QueueEntry<KeyType, ValueType>) {
            try {
                do {
                    // Taking and releasing the queue lock makes an `invalidated` flag set under
                    // that lock by `invalidate` visible before it is read below.
                    synchronized(queue, {})

                    if (entry.invalidated) {
                        cache.invalidate(entry.key)
                    }

                    // Cleared before computing, so an invalidation that arrives while `compute`
                    // runs is seen by the check after it.
                    entry.invalidated = false

                    var value = cache.get(entry.key)
                    if (null == value) {
                        value = bindings.compute(entry.key)
                        cache.put(entry.key, value)
                    }


                    // just ensure that a potential invalidation took place in between

                    val dispatch: Boolean
                    // Checked again under the lock because `invalidate` may have flagged the entry
                    // during compute. A flagged entry stays queued and the loop drops the cached
                    // value and computes again. The entry leaves the queue here, just before
                    // dispatch, or on a failure below.
                    synchronized(queue) {
                        dispatch = !entry.invalidated
                        if (dispatch) {
                            queue.remove(entry)
                        }
                    }

                    if (dispatch) {
                        // and finally dispatch the result
                        entry.dispatchValue(value)
                        return
                    }

                    // but this was a close call ;-) TODO potentially use MVCC instead?


                } while (true)
            } catch(e: Throwable) {
                synchronized(queue) {
                    queue.remove(entry)
                }
                Interrupt.rethrow(e)
                entry.dispatchError(e)

            }
        }
    }

    fun invalidate(key: KeyType) {
        cache.invalidate(key)


        synchronized(queue) {
            val entry = queue.firstOrNull { it.key == key }
            if (null != entry) {
                // Entries that are not running need no flag: the cache entry is already dropped,
                // so they will compute fresh.
                if (entry.running) {
                    // TODO the clientprogrammer may not call removeDispatch in between, this is a problem
                    entry.invalidated = true
                }
            }
        }
    }

    override fun close() {
        stop.set(true)
        // Interrupting wakes workers blocked in `wait`, which then leave through the interrupt
        // check.
        threads.forEach { it.interrupt() }
        cache.close()
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        close()
    }
}
