package de.brilaro.cewe.applib.core.modules;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.core.app.ModuleDependency;

/**
 * Base of the workspace module; other modules depend on it by {@link #ID}.
 */
public abstract class AbsCWMWorkspace extends CWModule implements ICWMWorkspace {

	public static final String ID = AbsCWMWorkspace.class.getName();

	protected AbsCWMWorkspace(String id, ModuleDependency... deps) {
		super(id, deps);
	}
}
