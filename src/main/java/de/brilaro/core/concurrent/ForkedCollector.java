/*
 * Collects items into one list: items added directly, plus the collections from suppliers that
 * collect runs as jobs through Forked.forked, with one thread per processor. The supplier list is
 * copied at the start of collect, while the directly added items are copied only after every job
 * has ended.
 */
package de.brilaro.core.concurrent;

import de.brilaro.core.lang.ProgressCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gathers items: some added directly, others from suppliers that {@link #collect} runs in
 * parallel.
 */
public class ForkedCollector<T> {
    private final List<T> mItems = new ArrayList<>();
    private final List<Interrupt.Supplier<Collection<T>>> mSuppliers = new ArrayList<>();

    public synchronized void add(T item) {
        mItems.add(item);
    }

    public synchronized void addCollectionSupplier(Interrupt.Supplier<Collection<T>> supplier) {
        mSuppliers.add(supplier);
    }

    /**
     * Runs all suppliers (on as many threads as there are processors, within the given group or
     * the caller's) and returns the added items followed by the suppliers' items in supplier
     * order. Progress goes from 0 to 1 as suppliers finish.
     */
    public List<T> collect(ProgressCallback<Float> progress, ThreadGroup group) throws InterruptedException {
        final List<Interrupt.Supplier<Collection<T>>> suppliers;
        synchronized (this) {
            // Suppliers added while collect is running are not run by this call.
            suppliers = new ArrayList<>(mSuppliers);
        }
        final List<Collection<T>> results = new ArrayList<>();
        for (int i = 0; i < suppliers.size(); i++) {
            // Pre-filled with null so each job can set its own slot, which keeps the results in
            // supplier order whatever order the jobs finish in.
            results.add(null);
        }
        final int[] done = {0};
        List<Forked.Job> jobs = new ArrayList<>();
        for (int i = 0; i < suppliers.size(); i++) {
            final int index = i;
            jobs.add(() -> {
                Collection<T> c = suppliers.get(index).get();
                int finished;
                synchronized (results) {
                    results.set(index, c);
                    // The count is raised under the same lock as the slot; with four suppliers,
                    // the third one to finish reports 0.75.
                    finished = ++done[0];
                }
                if (progress != null) {
                    progress.notifyProgress(finished / (float) suppliers.size());
                }
            });
        }
        if (progress != null) {
            progress.notifyProgress(0f);
        }
        if (group == null) {
            Forked.forked(jobs, Runtime.getRuntime().availableProcessors());
        } else {
            // Failures on the forwarding thread come back through these arrays and are rethrown on
            // the caller's thread.
            final InterruptedException[] interrupted = new InterruptedException[1];
            final RuntimeException[] failed = new RuntimeException[1];
            Thread t = Forked.forkInto(group, () -> {
                try {
                    Forked.forked(jobs, Runtime.getRuntime().availableProcessors());
                } catch (InterruptedException e) {
                    interrupted[0] = e;
                } catch (RuntimeException e) {
                    failed[0] = e;
                }
            });
            try {
                t.join();
            } catch (InterruptedException e) {
                // Interrupting the forwarding thread makes Forked.forked interrupt the workers.
                t.interrupt();
                throw e;
            }
            if (interrupted[0] != null) {
                throw interrupted[0];
            }
            if (failed[0] != null) {
                throw failed[0];
            }
        }
        List<T> all;
        synchronized (this) {
            all = new ArrayList<>(mItems);
        }
        for (Collection<T> c : results) {
            // A supplier that returned null adds nothing.
            if (c != null) {
                all.addAll(c);
            }
        }
        if (progress != null) {
            // With no suppliers, the progress goes straight from 0 to 1.
            progress.notifyProgress(1f);
        }
        return all;
    }
}
