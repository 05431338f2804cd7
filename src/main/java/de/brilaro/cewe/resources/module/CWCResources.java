/*
 * Exposes the resource database settings as typed entries of a configuration abstraction that
 * wraps a delegate configuration. getDeclaredFields lists each key with its default value, type
 * and description. The constructor calls init after handing the delegate to the superclass, and
 * the getters and setters then read and write entries by key.
 */
package de.brilaro.cewe.resources.module;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWConfigAbstraction;
import de.brilaro.cewe.resources.CWResourcesFactory;

/**
 * The configuration of the resource database: the H2 file system, the H2 connection tweaks,
 * whether the resources are prefetched at start and the articles not offered.
 */
public class CWCResources extends AbsCWConfigAbstraction {

	public static final String H2FS = "CWRES_H2FS";
	public static final String H2TWEAKS = "CWRES_H2TWEAKS";
	public static final String PREFETCH = "CWRES_PREFETCH";
	public static final String DEACTIVATED_ARTICLES = "CWRES_DEACTIVATED_ARTICLES";

	public CWCResources(CWConfigAbstraction delegate) {
		super(delegate);
		init();
	}

	@Override
	protected Field[] getDeclaredFields() {
		// H2TWEAKS is declared with a null default, while DEACTIVATED_ARTICLES defaults to an
		// empty string.
		return new Field[]{
				new Field(H2FS, CWResourcesFactory.H2Filesystem.DEFAULT.toString(), String.class, "The H2 file system of the resource database."),
				new Field(H2TWEAKS, null, String.class, "Settings appended to the H2 connection URL (A=1;B=2)."),
				new Field(PREFETCH, "false", boolean.class, "Reads the resource database into memory at start."),
				new Field(DEACTIVATED_ARTICLES, "", String.class, "Ids of articles the app does not offer, comma separated.")
		};
	}

	@Override
	public String getAbstractionName() {
		return "resources";
	}

	public CWResourcesFactory.H2Filesystem getH2Filesystem() {
		String value = getEntry(H2FS).getValue();
		// The stored string is compared with each constant's toString, so an unknown or null value
		// falls back to DEFAULT instead of failing.
		for (CWResourcesFactory.H2Filesystem fs : CWResourcesFactory.H2Filesystem.values()) {
			if (fs.toString().equals(value)) {
				return fs;
			}
		}
		return CWResourcesFactory.H2Filesystem.DEFAULT;
	}

	public void setH2Filesystem(CWResourcesFactory.H2Filesystem fs) {
		// Stores the same toString form that getH2Filesystem matches on, so reading the value back
		// returns the same constant.
		getEntry(H2FS).setValue(fs.toString());
	}

	public String getH2Tweaks() {
		return getEntry(H2TWEAKS).getValue();
	}

	public void setH2Tweaks(String tweaks) {
		getEntry(H2TWEAKS).setValue(tweaks);
	}

	public boolean isPrefetch() {
		return getEntry(PREFETCH).getBoolean(false);
	}
}
