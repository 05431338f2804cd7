// Stands in for kotlinx-coroutines' ExperimentalCoroutineDispatcher, removed in coroutines 1.6,
// which Ktor 1.6.8's client engines still create (io.ktor.client.utils.ClosableBlockingDispatcher)
// while the build runs coroutines 1.11: a pool of daemon threads named after the scheduler.
package kotlinx.coroutines.scheduling

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher

class ExperimentalCoroutineDispatcher(
    corePoolSize: Int,
    maxPoolSize: Int,
    schedulerName: String,
) : ExecutorCoroutineDispatcher(), Closeable {
    private val threadCount = AtomicInteger()

    override val executor: ExecutorService = Executors.newFixedThreadPool(maxOf(corePoolSize, maxPoolSize, 1)) { runnable ->
        Thread(runnable, "$schedulerName-${threadCount.incrementAndGet()}").apply { isDaemon = true }
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) = executor.execute(block)

    /** A view of this dispatcher running at most [parallelism] blocks at once. */
    fun blocking(parallelism: Int): CoroutineDispatcher = limitedParallelism(parallelism)

    override fun close() = executor.shutdown()
}
