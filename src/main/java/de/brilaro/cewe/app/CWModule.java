package de.brilaro.cewe.app;

import de.brilaro.core.app.IModule;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.app.ModuleLifecycle;

import java.util.Arrays;
import java.util.List;

/**
 * A part of the app that the {@link CWModuleManager} creates once the modules it depends on are
 * created, and destroys in reverse order.
 */
public abstract class CWModule implements IModule {

	private final String mId;
	private final ModuleDependency[] mDependencies;

	protected CWModule(String id, ModuleDependency... dependencies) {
		mId = id;
		mDependencies = dependencies == null ? new ModuleDependency[0] : dependencies.clone();
	}

	@Override
	public String getId() {
		return mId;
	}

	/**
	 * The modules that must be created before this one.
	 */
	public List<ModuleDependency> getDependencies() {
		return Arrays.asList(mDependencies);
	}

	/**
	 * Called by the manager to create the module.
	 *
	 * @throws IllegalStateException wrapping the {@link CriticalModuleException} of a module that
	 *                               cannot be created
	 */
	public ModuleLifecycle onModuleCreate(CWModuleManager manager) {
		try {
			cwModuleCreate(manager);
		} catch (CriticalModuleException e) {
			throw new IllegalStateException("module " + mId + " cannot be created", e);
		}
		return ModuleLifecycle.INITIALIZED;
	}

	/**
	 * Called by the manager to destroy the module.
	 */
	public void onModuleDestroy(CWModuleManager manager) {
		cwModuleDestroy(manager);
	}

	/**
	 * Called by the manager before it starts all modules again; the module drops what it
	 * registered outside itself.
	 */
	public void reset(CWModuleManager manager) {
	}

	protected abstract void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException;

	protected abstract void cwModuleDestroy(CWModuleManager manager);

	@Override
	public String toString() {
		return mId;
	}
}
