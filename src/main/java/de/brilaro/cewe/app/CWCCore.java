package de.brilaro.cewe.app;

import java.io.File;

/**
 * The core part of the configuration: the debug switch and the app's private directory.
 */
public class CWCCore extends AbsCWConfigAbstraction {

	public static final String DEBUG = "DEBUG";

	private final File mPrivateDirectory;

	public CWCCore(CWConfigAbstraction delegate) {
		this(delegate, null);
	}

	public CWCCore(CWConfigAbstraction delegate, File privateDirectory) {
		super(delegate);
		mPrivateDirectory = privateDirectory;
		init();
	}

	@Override
	protected Field[] getDeclaredFields() {
		return new Field[]{
				new Field(DEBUG, "false", boolean.class, "Enables debug output and checks.")
		};
	}

	@Override
	public String getAbstractionName() {
		return "core";
	}

	public boolean isDebug() {
		return getEntry(DEBUG).getBoolean(false);
	}

	public void setDebug(boolean debug) {
		getEntry(DEBUG).setBoolean(debug);
	}

	/**
	 * The directory only the app reads and writes (the one of its configuration file); null when
	 * not known.
	 */
	public File getPrivateDirectory() {
		return mPrivateDirectory;
	}
}
