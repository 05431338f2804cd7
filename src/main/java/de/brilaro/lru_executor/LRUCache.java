package de.brilaro.lru_executor;

import java.io.Closeable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A two level cache: values are kept in memory up to a total size (least recently used ones are
 * dropped first) and in the persistent store of the bindings, which is asked on a memory miss.
 */
public class LRUCache<K, V> implements Closeable {
    /**
     * The persistent store of the values and the size of a value.
     */
    public interface Bindings<K, V> {
        boolean exists(K key);

        V read(K key);

        void write(K key, V value);

        void remove(K key);

        long valueSize(V value);
    }

    /** memory budget when none is given: 8 MiB */
    public static final long DEFAULT_MAX_SIZE = 8L * 1024 * 1024;

    private final Bindings<K, V> mBindings;
    private final long mMaxSize;
    private final LinkedHashMap<K, V> mMemory = new LinkedHashMap<>(16, 0.75f, true);
    private long mSize;

    public LRUCache(Bindings<K, V> bindings) {
        this(bindings, DEFAULT_MAX_SIZE);
    }

    public LRUCache(Bindings<K, V> bindings, long maxSize) {
        mBindings = bindings;
        mMaxSize = maxSize;
    }

    /**
     * The value from memory, else from the store (then kept in memory), else null.
     */
    public V get(K key) {
        synchronized (this) {
            V v = mMemory.get(key);
            if (v != null) {
                return v;
            }
        }
        if (!mBindings.exists(key)) {
            return null;
        }
        V v = mBindings.read(key);
        if (v != null) {
            remember(key, v);
        }
        return v;
    }

    /**
     * Keeps the value in memory and writes it to the store.
     */
    public void put(K key, V value) {
        remember(key, value);
        mBindings.write(key, value);
    }

    /**
     * Forgets the value in memory and in the store.
     */
    public void invalidate(K key) {
        synchronized (this) {
            V old = mMemory.remove(key);
            if (old != null) {
                mSize -= mBindings.valueSize(old);
            }
        }
        mBindings.remove(key);
    }

    private synchronized void remember(K key, V value) {
        V old = mMemory.put(key, value);
        if (old != null) {
            mSize -= mBindings.valueSize(old);
        }
        mSize += mBindings.valueSize(value);
        Iterator<Map.Entry<K, V>> it = mMemory.entrySet().iterator();
        while (mSize > mMaxSize && it.hasNext()) {
            Map.Entry<K, V> e = it.next();
            if (e.getKey() == key && mMemory.size() == 1) {
                break;
            }
            mSize -= mBindings.valueSize(e.getValue());
            it.remove();
        }
    }

    /**
     * Empties the memory level; the store keeps its values.
     */
    @Override
    public synchronized void close() {
        mMemory.clear();
        mSize = 0;
    }
}
