/*
 * Extends the library resources module with app-level wiring. Before the parent's creation runs,
 * it makes sure the H2 tweak string carries a lock timeout. After creation, it puts the resource
 * store into the application's VFS pool, replacing any entry with the same id. It then obtains and
 * starts a service-container handle, which reset and destroy both remove.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWCResources;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import std.services.ServiceContainer;
import std.services.Services;

public class CWMResources extends de.brilaro.cewe.resources.module.CWMResources {

    private final AbsApplicationCewe mApp;
    private ServiceContainer.DeclaredModule mRef;


    public CWMResources(AbsApplicationCewe app, ResourceDatabase resDb, DLCManager dlcMgr, ModuleDependency... modules) {
        super(resDb, dlcMgr, modules);
        mApp = app;
    }

    @Override
    public ModuleLifecycle onModuleCreate(CWModuleManager mgr) {
        // make sure the H2 database is configured with a lock timeout of 30 seconds
        CWMConfiguration cfg = mApp.getCEWEModuleManager().getModule(CWMConfiguration.class);
        CWCResources resConfig = new CWCResources(cfg.getConfiguration());
        String h2Flags = resConfig.getH2Tweaks();

        // For example, null becomes "LOCK_TIMEOUT=30000" and "A=1" becomes
        // "A=1;LOCK_TIMEOUT=30000". Any value already containing LOCK_TIMEOUT is kept as is,
        // whatever timeout it names.
        if (h2Flags == null || !h2Flags.contains("LOCK_TIMEOUT")) {
            resConfig.setH2Tweaks((h2Flags == null ? "" : h2Flags + ";") + "LOCK_TIMEOUT=30000");
        }


        // The tweak is written before super.onModuleCreate so the parent's creation sees it.
        ModuleLifecycle result = super.onModuleCreate(mgr);
        // the app's pool reads the ids of the shipped and downloaded resources ("cw") from this store
        mApp.getVFSPool().remove(getFactory().getResources().getId());
        mApp.getVFSPool().add(getFactory().getResources());
        mRef = Services.provide(mApp, this);
        mRef.start();
        return result;
    }

    @Override
    public void reset(CWModuleManager app) {
        super.reset(app);
        if (mRef != null) {
            mRef.remove();
        }
    }

    @Override
    public void onModuleDestroy(CWModuleManager app) {
        super.onModuleDestroy(app);
        if (mRef != null) {
            mRef.remove();
        }
    }
}
