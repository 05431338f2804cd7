/*
 * Tests LRUExecutor, which computes values per key and hands them to a Dispatch receiver, and
 * LRUCache, which keeps values in memory within a size budget and reaches the backing store
 * through the shared Bindings. The Bindings fake counts every compute in `computed` and keeps
 * written values in `store`, so a test can tell a fresh computation from a hit. Receivers are
 * passed as WeakReferences; each test keeps its Receiver in a local that it reads after awaiting,
 * so the receiver stays reachable while results arrive. Executors are closed in finally blocks.
 */
package de.brilaro.lru_executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Values are computed in the background, once per key, and served from the cache afterwards.
 */
public class LRUExecutorTest {
    /**
     * Backing store behind exists, read, write and remove; the first test expects computed values
     * to be written here.
     */
    private final Map<String, String> store = new ConcurrentHashMap<>();
    /**
     * JUnit creates a new test instance per test method, so this count starts at zero in every
     * test.
     */
    private final AtomicInteger computed = new AtomicInteger();

    private final LRUExecutor.Bindings<String, String> bindings = new LRUExecutor.Bindings<String, String>() {
        @Override
        public String compute(String key) {
            // Only the very first compute of the instance fails, and only when its key is
            // "failing": in the retry test the first request gets the exception and the second
            // call returns "rendered failing".
            if (computed.incrementAndGet() == 1 && key.equals("failing")) {
                throw new IllegalStateException("render failed");
            }
            return "rendered " + key;
        }

        @Override
        public boolean exists(String key) {
            return store.containsKey(key);
        }

        @Override
        public String read(String key) {
            return store.get(key);
        }

        @Override
        public void write(String key, String value) {
            store.put(key, value);
        }

        @Override
        public void remove(String key) {
            store.remove(key);
        }

        @Override
        public long valueSize(String value) {
            // Size is the string length, so a budget of 10 holds two five-character values but not
            // three.
            return value.length();
        }
    };

    /**
     * Collects results by key; the latch counts down on values and errors alike, so await returns
     * once the expected number of deliveries arrived, whatever their outcome.
     */
    private static class Receiver implements LRUExecutor.Dispatch<String, String> {
        final CountDownLatch latch;
        final Map<String, String> values = new ConcurrentHashMap<>();

        Receiver(int count) {
            latch = new CountDownLatch(count);
        }

        @Override
        public void onValue(String key, String value) {
            values.put(key, value);
            latch.countDown();
        }

        @Override
        public void onError(String key, Throwable error) {
            // The "error " prefix lets the failure test tell an error delivery from a value.
            values.put(key, "error " + error);
            latch.countDown();
        }
    }

    @Test
    public void computesOnceAndDispatchesFromTheCacheAfterwards() throws InterruptedException {
        LRUExecutor<String, String> executor = new LRUExecutor<>(bindings, 2, new LRUCache<>(bindings, 1024));
        try {
            Receiver first = new Receiver(2);
            executor.request("page1", new WeakReference<>(first));
            // Both keys go to the same receiver, whose latch waits for two deliveries.
            executor.request("page2", new WeakReference<>(first));
            assertTrue(first.latch.await(5, TimeUnit.SECONDS));
            assertEquals("rendered page1", first.values.get("page1"));
            assertEquals("rendered page2", store.get("page2"));

            Receiver again = new Receiver(1);
            executor.request("page1", new WeakReference<>(again));
            assertTrue(again.latch.await(5, TimeUnit.SECONDS));
            // After three requests the count is still 2: the repeated page1 was delivered without
            // computing again.
            assertEquals(2, computed.get());

            // an invalidated key is computed anew
            executor.invalidate("page1");
            Receiver fresh = new Receiver(1);
            executor.request("page1", new WeakReference<>(fresh));
            assertTrue(fresh.latch.await(5, TimeUnit.SECONDS));
            // The count moving from 2 to 3 shows the invalidated key was computed once more.
            assertEquals(3, computed.get());
        } finally {
            executor.close();
        }
    }

    @Test
    public void aFailedKeyIsComputedAgainOnTheNextRequest() throws InterruptedException {
        LRUExecutor<String, String> executor = new LRUExecutor<>(bindings, 1, new LRUCache<>(bindings, 1024));
        try {
            Receiver first = new Receiver(1);
            executor.request("failing", new WeakReference<>(first));
            assertTrue(first.latch.await(5, TimeUnit.SECONDS));
            assertTrue(first.values.get("failing").startsWith("error "));

            Receiver retry = new Receiver(1);
            // This is the instance's second compute call, so it succeeds.
            executor.request("failing", new WeakReference<>(retry));
            assertTrue(retry.latch.await(5, TimeUnit.SECONDS));
            assertEquals("rendered failing", retry.values.get("failing"));
        } finally {
            executor.close();
        }
    }

    @Test
    public void cacheKeepsTheMemoryBudgetAndFallsBackToTheStore() {
        // Budget 10: "a" and "b" fill it with 5 + 5, and "c" would bring it to 15.
        LRUCache<String, String> cache = new LRUCache<>(bindings, 10);
        cache.put("a", "12345");
        cache.put("b", "12345");
        cache.put("c", "12345");
        // A value different from the one put makes the read below show whether "a" came from
        // memory or from the store.
        store.put("a", "from store");

        // "a" was dropped from memory when "c" came in, so it is read from the store again
        assertEquals("from store", cache.get("a"));
        assertEquals("12345", cache.get("c"));
        cache.invalidate("c");
        // Null means neither memory nor the store yields "c" after invalidate.
        assertEquals(null, cache.get("c"));
    }
}
