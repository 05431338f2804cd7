package de.brilaro.android.core.modules.activity;

import android.app.Application;

import de.brilaro.android.core.app.ActivityModuleManager;
import de.brilaro.core.app.IModule;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

/**
 * A module of an activity's ActivityModuleManager: created with the manager, told about the
 * activity's pauses and permission results.
 */
@Deprecated
public abstract class AbsModule implements IModule {
	private final String mId;
	private final ModuleDependency[] mDependencies;
	private ActivityModuleManager mManager;

	public AbsModule(String id, ModuleDependency... deps) {
		mId = id;
		mDependencies = deps;
	}

	@Override
	public String getId() {
		return mId;
	}

	public ModuleDependency[] getDependencies() {
		return mDependencies;
	}

	/** The module is created for the manager; it is initialized when this returns INITIALIZED. */
	public ModuleLifecycle onModuleCreate(ActivityModuleManager mgr) {
		mManager = mgr;
		return ModuleLifecycle.INITIALIZED;
	}

	public void onActivityPause(ActivityModuleManager mgr) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/** The application of the manager's activity; null before {@link #onModuleCreate}. */
	public Application getIApplication() {
		return mManager == null || mManager.getContext() == null ? null : mManager.getContext().getApplication();
	}
}
