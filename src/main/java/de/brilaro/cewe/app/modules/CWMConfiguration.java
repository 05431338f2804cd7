package de.brilaro.cewe.app.modules;

import de.brilaro.cewe.app.CWCCore;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.core.app.ModuleDependency;

import java.io.File;
import java.io.IOException;

/**
 * The module holding the app's configuration: its entries live in the delegate, and the app's
 * private directory is the one of the configuration file.
 */
public class CWMConfiguration extends CWModule {

	public static final String ID = CWMConfiguration.class.getName();

	private final File mConfigFile;
	private final CWConfigAbstraction mDelegate;
	private CWCCore mCore;

	public CWMConfiguration(File configFile, CWConfigAbstraction delegate, ModuleDependency... deps) {
		super(ID, deps);
		mConfigFile = configFile;
		mDelegate = delegate;
	}

	@Override
	protected void cwModuleCreate(CWModuleManager manager) {
		File dir = mConfigFile.getAbsoluteFile().getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IllegalStateException("cannot create the private directory " + dir);
		}
		mCore = new CWCCore(mDelegate, dir);
	}

	@Override
	protected void cwModuleDestroy(CWModuleManager manager) {
		try {
			commit();
		} catch (IOException e) {
			org.slf4j.LoggerFactory.getLogger(CWMConfiguration.class).error("cannot save the configuration", e);
		}
	}

	/**
	 * The file the configuration belongs to.
	 */
	public File getConfigFile() {
		return mConfigFile;
	}

	/**
	 * The core part of the configuration; set once the module is created.
	 */
	public CWCCore getConfigurationAbstraction() {
		return mCore;
	}

	/**
	 * All configuration entries.
	 */
	public CWConfigAbstraction getConfiguration() {
		return mDelegate;
	}

	public CWConfigAbstraction getConfigDelegate() {
		return mDelegate;
	}

	public CWConfigAbstraction getConfigurationDelegate() {
		return mDelegate;
	}

	/**
	 * Writes the changed entries.
	 */
	public void commit() throws IOException {
		mDelegate.commit();
	}
}
