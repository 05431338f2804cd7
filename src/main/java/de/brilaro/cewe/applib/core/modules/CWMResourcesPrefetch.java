/*
 * On creation, builds a DLC manager from the context and attaches it to the resources module's
 * factory. It then starts a prefetch of downloadable content with that same manager and factory.
 * Destroy does nothing.
 */
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.dlc.DLCManagerFactory;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.core.app.ModuleDependency;

public class CWMResourcesPrefetch extends CWModule {

    private static final String ID = CWMResourcesPrefetch.class.getName();
    private Context mContext;

    public CWMResourcesPrefetch(Context ctx, ModuleDependency... modules) {
        super(ID, modules);
        mContext = ctx;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager moduleManager) throws CriticalModuleException {
        DLCManager dlcManager = DLCManagerFactory.createDLCManager(mContext);
        // The module is looked up by ID and type; CWMResources here is the same-package subclass.
        CWResourcesFactory factory = moduleManager.getModule(CWMResources.ID, CWMResources.class).getFactory();
        // Attached before the prefetch so the factory and the prefetch share one manager.
        factory.setDlcManager(dlcManager);
        ServicePrefetchDLC.prefetch(mContext, factory, dlcManager);
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager moduleManager) {

    }
}
