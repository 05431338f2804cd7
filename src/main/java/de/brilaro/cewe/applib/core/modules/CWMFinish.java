package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.core.app.ModuleDependency;

import std.services.ServiceContainer;
import std.services.Services;

/**
 * The last module: created once the modules it depends on are, it provides itself to Services so
 * that whatever waits for the app's modules (print, book and start screen setup) can start.
 */
public class CWMFinish extends CWModule {

	public static final String ID = CWMFinish.class.getName();

	private final AbsApplicationCewe mApp;
	private ServiceContainer.DeclaredModule mRef;

	public CWMFinish(AbsApplicationCewe app, ModuleDependency... deps) {
		super(ID, deps);
		mApp = app;
	}

	@Override
	protected void cwModuleCreate(CWModuleManager manager) {
		mRef = Services.provide(mApp, this);
		mRef.start();
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager manager) {
		if (mRef != null) {
			mRef.remove();
			mRef = null;
		}
	}

	@Override
	public void reset(CWModuleManager manager) {
		super.reset(manager);
		cwModuleDestroy(manager);
	}
}
