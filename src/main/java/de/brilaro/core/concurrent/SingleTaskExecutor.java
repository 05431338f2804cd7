package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one task at a time; a new task replaces the tasks still waiting, which are cancelled. Only
 * the latest request is worked on.
 */
public class SingleTaskExecutor extends ThreadPoolExecutor {
    public SingleTaskExecutor(ThreadFactory factory) {
        super(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), factory);
    }

    @Override
    public void execute(Runnable command) {
        List<Runnable> dropped = new ArrayList<>();
        getQueue().drainTo(dropped);
        for (Runnable r : dropped) {
            if (r instanceof Future) {
                ((Future<?>) r).cancel(false);
            }
        }
        super.execute(command);
    }
}
