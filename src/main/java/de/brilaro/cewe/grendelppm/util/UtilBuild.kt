package de.brilaro.cewe.grendelppm.util

import android.graphics.Matrix
import org.slf4j.LoggerFactory
import java.util.Queue

/**
 * Holds one key with its value, e.g. the last id and its JSON.
 */
class SingleEntryCache<K, V> {
    @Volatile
    var entry: Pair<K, V>? = null
}

/**
 * Collects the values of a revision hash.
 */
class HashBuilder(var hash: Int) {
    fun update(value: Any?) {
        val h = when (value) {
            null -> 0
            is Matrix -> FloatArray(9).also { value.getValues(it) }.contentHashCode()
            is FloatArray -> value.contentHashCode()
            is DoubleArray -> value.contentHashCode()
            is IntArray -> value.contentHashCode()
            is Array<*> -> value.contentDeepHashCode()
            else -> value.hashCode()
        }
        hash = 31 * hash + h
    }
}

fun calculateHash(seed: Int = 17, block: HashBuilder.() -> Unit): Int =
    HashBuilder(seed).apply(block).hash

/**
 * Polls the queue until it is empty, handing each element to [block] in order.
 */
inline fun <T> Queue<T>.consumeAll(block: (T) -> Unit) {
    while (true) {
        block(poll() ?: return)
    }
}

/**
 * Counts how often and how long a step of the frame runs; logs the rate once a second.
 */
class FpsCounter(private val name: String) {
    private var count = 0
    private var nanos = 0L
    private var since = System.nanoTime()

    inline fun <T> sample(block: () -> T): T {
        val start = System.nanoTime()
        try {
            return block()
        } finally {
            add(System.nanoTime() - start)
        }
    }

    fun add(duration: Long) {
        count++
        nanos += duration
        val now = System.nanoTime()
        if (now - since >= 1_000_000_000L) {
            LoggerFactory.getLogger(FpsCounter::class.java)
                .debug("$name: $count/s, ${nanos / count / 1000} us each")
            count = 0
            nanos = 0
            since = now
        }
    }
}

/**
 * The offset of endless animations (refinement shimmer) as a fraction of its pattern in [0, 1).
 */
object UtilAnimationOffset {
    /**
     * [speed] in patterns per second; negative runs backwards.
     */
    @JvmStatic
    fun getCurrentAnimationOffset(speed: Double): Double {
        val v = (System.currentTimeMillis() / 1000.0 * speed) % 1.0
        return if (v < 0) v + 1.0 else v
    }
}
