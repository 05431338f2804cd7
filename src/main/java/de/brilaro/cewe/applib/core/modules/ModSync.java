/*
 * On every activity pause, syncs the resources module, flushes all sessions and clears the
 * workspace's index cache. Both modules are fetched from the CEWE module manager with
 * getPendingModule.
 */
package de.brilaro.cewe.applib.core.modules;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.android.core.modules.activity.AbsModule;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.jkvc.SessionManager;

public class ModSync extends AbsModule {
    public static final String ID;

    static {
        ID = ModSync.class.getName();
    }

    public ModSync(ModuleDependency... deps) {
        super(ID, deps);
    }

    @Override
    public void onActivityPause(ActivityModuleManager mgr) {
        super.onActivityPause(mgr);
        AbsApplicationCewe application = (AbsApplicationCewe) getIApplication();
        de.brilaro.cewe.resources.module.CWMResources m = (de.brilaro.cewe.resources.module.CWMResources) application.getCEWEModuleManager()
                .getPendingModule(de.brilaro.cewe.resources.module.CWMResources.ID);
        m.sync();
        SessionManager.flushAll();

        // The workspace module may be absent, which is why it is null-checked, unlike the
        // resources module above.
        ICWMWorkspace w = (AbsCWMWorkspace) application.getCEWEModuleManager().getPendingModule(AbsCWMWorkspace.ID);
        if (w != null) {
            w.getWorkspace().clearIndexCache();
        }
    }
}
