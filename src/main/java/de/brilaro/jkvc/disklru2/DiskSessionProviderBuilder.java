/*
 * Builds a SessionProvider over one DiskLruCache in the chosen directory and registers it with
 * SessionManager under a name. Directory and capacity are copied at register time, so later setter
 * calls affect only later registrations. The provider opens the cache on first use and reopens it
 * when it is closed, for example after removeAll deleted it. All sessions share it through the
 * cache() supplier.
 */
package de.brilaro.jkvc.disklru2;

import com.jakewharton.disklrucache.DiskLruCache;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Registers a store on disk that keeps at most {@link #setCapacity(long) capacity} bytes, dropping
 * the least recently used keys beyond it.
 */
public class DiskSessionProviderBuilder {
    private File mDirectory;
    /**
     * Default budget: 64 MiB.
     */
    private long mCapacity = 64L * 1024 * 1024;

    public void setDirectory(File directory) {
        mDirectory = directory;
    }

    public void setCapacity(long bytes) {
        mCapacity = bytes;
    }

    public void register(String name) {
        if (mDirectory == null) {
            throw new IllegalStateException("no directory set for " + name);
        }
        final File dir = mDirectory;
        final long capacity = mCapacity;
        SessionManager.register(name, new SessionProvider() {
            private DiskLruCache mCache;

            private synchronized DiskLruCache cache() throws KVCException {
                // A cache closed by delete is opened anew on the next call.
                if (mCache == null || mCache.isClosed()) {
                    try {
                        // The result of mkdirs is not checked; any problem with the directory
                        // surfaces as the IOException of open.
                        dir.mkdirs();
                        // App version 1 and one value per entry; DiskSession reads and writes only
                        // index 0.
                        mCache = DiskLruCache.open(dir, 1, 1, capacity);
                    } catch (IOException e) {
                        throw new KVCException("cannot open " + dir, e);
                    }
                }
                return mCache;
            }

            @Override
            public Session createSession() throws KVCException {
                // A method reference, so each session operation calls cache() and passes through
                // its lock.
                return new DiskSession(this::cache);
            }

            @Override
            public synchronized void flush() throws KVCException {
                // Skips a cache that was never opened or is closed, so flushing never opens one.
                if (mCache != null && !mCache.isClosed()) {
                    try {
                        mCache.flush();
                    } catch (IOException e) {
                        throw new KVCException(e);
                    }
                }
            }
        });
    }
}
