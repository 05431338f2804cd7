package de.brilaro.core.concurrent

/**
 * A value with follow-up work: [set] signals it, and jobs handed to [then] get the value through
 * the runner once it is set (at once if it already is). Kotlin callers may write both infix
 * (`value then { ... }`, `value set x`).
 */
open class TriggerValue<T> @JvmOverloads constructor(private val mRunner: Runner = Runner { it.run() }) : SimpleCondition() {
    /**
     * Decides where a job runs, e.g. on the main thread or on a new thread.
     */
    fun interface Runner {
        fun run(runnable: Runnable)
    }

    fun interface Job<T> {
        fun run(value: T)
    }

    private var mPending: MutableList<Runnable> = ArrayList()
    private var mValue: T? = null

    infix fun set(value: T) {
        synchronized(this) {
            mValue = value
        }
        signal()
    }

    override fun signal() {
        val jobs: List<Runnable>
        synchronized(this) {
            super.signal()
            jobs = mPending
            mPending = ArrayList()
        }
        for (job in jobs) {
            mRunner.run(job)
        }
    }

    val isSet: Boolean
        get() = isSignaled()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    @Throws(InterruptedException::class)
    fun get(): T {
        await()
        return mValue as T
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun getUninterruptibly(): T {
        awaitUninterruptibly()
        return mValue as T
    }

    @Synchronized
    override fun reset() {
        super.reset()
        mValue = null
    }

    infix fun then(job: Job<T>) {
        @Suppress("UNCHECKED_CAST")
        val r = Runnable {
            val value: T
            synchronized(this@TriggerValue) {
                value = mValue as T
            }
            job.run(value)
        }
        synchronized(this) {
            if (!isSignaled()) {
                mPending.add(r)
                return
            }
        }
        mRunner.run(r)
    }
}
