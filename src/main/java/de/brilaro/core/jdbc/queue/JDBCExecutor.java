package de.brilaro.core.jdbc.queue;

import java.sql.Connection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs all database work of one connection, one piece after the other, on a single thread.
 */
public class JDBCExecutor {
    private final ExecutorService mExecutor = newIdleExitingExecutor();

    private static ExecutorService newIdleExitingExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "jdbc");
            t.setDaemon(true);
            return t;
        });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public JDBCExecutor(Connection connection) {
    }

    /**
     * Runs the work on the database thread and waits for it; its exception is thrown here.
     */
    public <T> T executeSQL(Callable<T> work) throws Exception {
        try {
            return mExecutor.submit(work).get();
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            if (c instanceof Exception) {
                throw (Exception) c;
            }
            throw (Error) c;
        }
    }
}
