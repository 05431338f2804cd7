/*
 * Keeps one shared, reference-counted value per key. acquire creates the value on the first
 * reference and counts each further caller. release runs a deletor on the last reference and drops
 * the key's entry. Every operation runs through onEntry while holding that key's lock from locks,
 * so the creation, counting and deletion for one key happen one at a time. The Result variants
 * report creator or deletor errors without changing the count.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.collections.Collections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import std.None;
import std.Result;
import std.concurrent.LockSet;

public class ReferenceMap<K, V> {
    private LockSet<K> locks = LockSet.createLockHashSet();
    private Map<K, RefEntry> references = new ConcurrentHashMap<>();

    private class RefEntry {
        Object value = null;
        int count = 0;
    }

    private <R, E extends Throwable> R onEntry(K key, Interrupt.ExceptionalFunction<R, RefEntry, E> block) throws InterruptedException, E {
        locks.lock(key);
        // The entry is fetched only after the lock is held, so callers on the same key see one
        // shared RefEntry.
        RefEntry entry = Collections.getOrPut(references, key, RefEntry::new);
        try {
            return block.apply(entry);
        } finally {
            locks.unlock(key);
        }
    }

    public <E extends Throwable> V acquire(K key, Interrupt.ExceptionalSupplier<V, E> creator) throws InterruptedException, E {
        return onEntry(key, entry -> {
            // Only the first acquirer runs creator; later acquirers get the same instance. If
            // creator throws, count stays 0 and the lock is still released by the finally block.
            if (entry.count == 0) entry.value = creator.get();
            entry.count++;
            return (V) entry.value;
        });
    }

    public <E extends Throwable> V release(K key, Interrupt.ExceptionalProcedure<V, E> deletor) throws InterruptedException, E {
        return onEntry(key, entry -> {
            // A count of 1 means this call drops the last reference. The deletor runs before
            // removal, so if it throws, the entry stays in the map with count 1.
            if (entry.count == 1) {
                deletor.apply((V) entry.value);
                references.remove(key);
            }
            entry.count--;
            return (V) entry.value;
        });
    }

    public <Err> Result<V, Err> acquireResult(K key, Interrupt.Supplier<Result<V, Err>> creator) throws InterruptedException {
        return onEntry(key, entry -> {
            if (entry.count == 0) {
                Result<V, Err> result = creator.get();
                if (result.hasErr()) return result;
                entry.value = result.get();
            }
            entry.count++;
            return Result.ok((V) entry.value);
        });
    }

    public <Err> Result<V, Err> releaseResult(K key, Interrupt.Function<Result<None, Err>, V> deletor) throws InterruptedException {
        return onEntry(key, entry -> {
            if (entry.count == 1) {
                Result<None, Err> result = deletor.apply((V) entry.value);
                // On a deletor error the method returns before the decrement and the removal, so a
                // later release calls the deletor again.
                if (result.hasErr()) return Result.castErr(result);
                references.remove(key);
            }
            entry.count--;
            return Result.ok((V) entry.value);
        });
    }
}
