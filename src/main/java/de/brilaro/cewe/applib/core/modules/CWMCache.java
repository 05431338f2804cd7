package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.core.app.ModuleDependency;

/**
 * The app's caches as a module, so that screens can clear them, e.g. after a language change.
 */
public class CWMCache extends CWModule {
    public static final String ID = CWMCache.class.getName();

    private final ServiceCacheObserver mCacheObserver;

    public CWMCache(ServiceCacheObserver cacheObserver, ModuleDependency... dependencies) {
        super(ID, dependencies);
        mCacheObserver = cacheObserver;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager manager) {
        // the observer watches the cache directory from its creation on
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager manager) {
        // the observer belongs to the application and outlives the module
    }

    /**
     * Empties the caches the observer manages.
     */
    public void clearCache() {
        mCacheObserver.clearCache();
    }
}
