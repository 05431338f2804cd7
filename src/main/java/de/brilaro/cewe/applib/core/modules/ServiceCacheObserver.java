/*
 * Keeps a marker file in the app's cache directory and watches it, so that deletion of the cache
 * at runtime is noticed. The marker is a file named after CACHE_VERSION; it is created on startup
 * if absent, and a FileObserver waits for its DELETE_SELF event. When that fires, every registered
 * CacheListener gets the cache root, the root directory and the marker are recreated, and watching
 * restarts. The same object empties the jkvc session providers whose aliases were given to the
 * constructor. It can also re-register the three disk-backed providers under the fixed aliases.
 * The listener list is locked on itself because FileObserver events arrive on their own thread.
 */
package de.brilaro.cewe.applib.core.modules;

import android.app.Application;
import android.os.FileObserver;

import de.brilaro.core.io.UtilFile;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.disklru2.DiskSessionProviderBuilder;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.LoggerFactory;

import std.Destroyable;

public class ServiceCacheObserver implements Destroyable {

    private static final String CACHE_VERSION = "2";
    public static final boolean PERSISTENT_CACHE_ELEMENTS_ENABLED = true;
    public static final String CACHE_RENDERENGINE_ALIAS = "renderengine";
    public static final String CACHE_GLOBALBITMAP_ALIAS = "globalbitmapcache";
    public static final String CACHE_ALIAS_PersistentCacheElements = "PersistentCacheElements";
    private final Application mApp;
    private FileObserver mObserver;
    private final ArrayList<CacheListener> mListeners = new ArrayList<>();
    /**
     * Aliases of the jkvc session providers that clearCache empties and isManaged checks; set once
     * by the constructor.
     */
    private String[] mJKVCProvider;

    public ServiceCacheObserver(Application app, String... jkvcProvider) {
        mApp = app;
        mJKVCProvider=jkvcProvider;
        // init needs mApp already set, because getCacheDir reads from it.
        init();
    }

    private File getCacheDir(){
        File ret = mApp.getExternalCacheDir();
        // mkdir creates a not-yet-existing external cache folder. If there is no external storage,
        // or the folder still does not exist afterwards, the internal cache dir is used.
        if(ret != null){
            ret.mkdir();
        }
        if(ret == null || !ret.exists()){
            return mApp.getCacheDir();
        }
        return ret;
    }

    private void init() {
        final File cacheRoot = getCacheDir();
        final File testVersionFile = new File(cacheRoot, CACHE_VERSION);
        // A missing marker means a first run or a cache without this marker; creating it now lets
        // the next start find it.
        if (!testVersionFile.exists()) {
            // try to touch a file, the next init will have the file, so you know the version
            try {
                testVersionFile.createNewFile();
                LoggerFactory.getLogger(getClass()).warn("cache version missing, will delete existing folder {}", cacheRoot);
            } catch (Exception e) {
                LoggerFactory.getLogger(getClass()).warn("failed to create version file", e);
            }

        }

        mObserver = new FileObserver(testVersionFile.getAbsolutePath(), FileObserver.DELETE_SELF) {
            private final int IN_IGNORED = 0x00008000;

            @Override
            public void onEvent(int event, String path) {
                // IN_IGNORED signals removal of the watch rather than of the file, so listeners
                // are not notified for it.
                if (event == IN_IGNORED) {
                    // watch was removed, ignore
                    return;
                }
                // Listeners are called with the list lock held and before the cache root is
                // recreated.
                synchronized (mListeners) {
                    for (CacheListener l : mListeners) {
                        l.onCacheCorrupted(cacheRoot);
                    }
                }
                // recreate folder
                cacheRoot.mkdir();
                if (!cacheRoot.exists()) {
                    LoggerFactory.getLogger(getClass()).error("was not able to recreate cache dir, this may cause malfunction and crashes");
                }

                // restart watching on the recreated version file
                mObserver.stopWatching();
                try {
                    testVersionFile.createNewFile();
                    LoggerFactory.getLogger(getClass()).warn("cache version missing, will delete existing folder {}", cacheRoot);
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).warn("failed to create version file", e);
                }
                mObserver.startWatching();
            }
        };


        mObserver.startWatching();
    }

    /** Checks if the name is currently managed */
    private boolean isManaged(String name)
    {
        for(String s: mJKVCProvider)
            if(s.equals(name))
                return true;
        return false;
    }

    /** Registers the disk caches again, if they are missing after the cache was deleted during runtime.
     * Otherwise an "unknown provider exception" is thrown.
     * */
    private void fixRuntimeDeletedCache(File outdir, boolean deleteOnCreate)
    {
        // only the GlobalBitmapCache is checked, the others are registered along with it
        if(!SessionManager.hasSessionProvider(CACHE_GLOBALBITMAP_ALIAS) )
        {
            // A plain file occupying the folder name is deleted first so that mkdirs can create
            // the directory.
            File dir = new File(outdir, CACHE_GLOBALBITMAP_ALIAS);
            if (dir.isFile()){
                dir.delete();
            }
            // With deleteOnCreate set, each of the three cache folders is deleted recursively
            // before its provider is registered.
            if (deleteOnCreate){
                UtilFile.deleteRecursive(dir);
            }
            dir.mkdirs();

            // global bitmap cache (shared between different instances)
            DiskSessionProviderBuilder bitmapBuilder = new DiskSessionProviderBuilder();
            bitmapBuilder.setDirectory(dir);
            // 512 * 1024 * 256 = 134217728, the capacity given to each of the three providers.
            bitmapBuilder.setCapacity(512 * 1024 * 256);
            bitmapBuilder.register(CACHE_GLOBALBITMAP_ALIAS);

            dir = new File(outdir, CACHE_RENDERENGINE_ALIAS);
            if (deleteOnCreate){
                UtilFile.deleteRecursive(dir);
            }
            // render engine cache
            DiskSessionProviderBuilder renderBuilder = new DiskSessionProviderBuilder();
            renderBuilder.setDirectory(dir);
            renderBuilder.setCapacity(512 * 1024 * 256);
            renderBuilder.register(CACHE_RENDERENGINE_ALIAS);

            if(PERSISTENT_CACHE_ELEMENTS_ENABLED) {
                dir = new File(outdir, CACHE_ALIAS_PersistentCacheElements);
                if (deleteOnCreate){
                    UtilFile.deleteRecursive(dir);
                }

                DiskSessionProviderBuilder persistentBuilder = new DiskSessionProviderBuilder();
                persistentBuilder.setDirectory(dir);
                persistentBuilder.setCapacity(512 * 1024 * 256);
                persistentBuilder.register(CACHE_ALIAS_PersistentCacheElements);
            }
        }
    }

    public void clearCache()
    {
        // Aliases without a registered provider are skipped by clear. A failure on one alias is
        // logged, and the loop goes on with the next.
        for(String s : mJKVCProvider)
            clear(s);
    }

    private void clear(String provider)
    {
        // will only clear, if the provider is registered
        if(!SessionManager.hasSessionProvider(provider)) return;
        // clear all caches by deleting their content
        // attention: We delete CONTENT of cache not the cache itself
        try {
            // A new session is opened for each clear and is closed in the finally block, even when
            // removeAll throws.
            Session s = SessionManager.getSessionProvider(provider).createSession();
            try{
                s.removeAll();
            }finally{
                s.close();
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("failed to clear", e);
        }
    }

    public void addListener(CacheListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(CacheListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void destroy() {
        // Listeners are dropped before the watch stops, so an event arriving in between reaches no
        // listener.
        synchronized (mListeners) {
            mListeners.clear();
        }
        if (mObserver != null) {
            mObserver.stopWatching();
        }
    }

    public interface CacheListener {
        void onCacheCorrupted(File cacheRoot);
    }
}
