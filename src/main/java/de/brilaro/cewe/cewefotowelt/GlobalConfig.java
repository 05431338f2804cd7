/*
 * Holds the app-wide build constants: the build target, the Build record, cache versions, the
 * debug switch, the version-name string and the autosave interval.
 */
package de.brilaro.cewe.cewefotowelt;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.core.app.Build;

import java.util.Date;

/**
 * Die Globale Konfiguration von CEWE-Fotoselt ist hier angesiedelt.
 */
public class GlobalConfig {

	public static final boolean CRASH_REPORTER=true;
	private static Build.Target buildTarget;

	static {
		// The comparison is between two identical literals, so this always selects RELEASE, and
		// DEBUG below is false.
		if("release".toLowerCase().equals("release")) {
			buildTarget = Build.Target.RELEASE;
		} else {
			buildTarget = Build.Target.IDE;
		}
	}

	/**
	 * Static initialisers run in text order, so the block above has already set buildTarget here.
	 * Moving this field above that block would pass null.
	 */
	public static final Build BUILD = new Build("de.dm.fotoparadies",
			"2783",
			"runner-eed1eae3-project-13-concurrent-0",
			new Date(),
			"projects_cewe",
			"HEAD",
			"a69e743340fa9bbb3ee29772e583321c0474796b",
			buildTarget,
			"5.2.1");

	@Deprecated
	public static int BLOB_STORE_VERSION = 99;


	public static int CACHE_VERSION = 15;

	private static volatile String CEWE_VERSION_NAME = null;

	/**
	 * Reads BUILD, so it must stay declared after BUILD.
	 */
	public static final boolean DEBUG = BUILD.getTarget() == Build.Target.IDE;

	/**
	 * Joins fixed version strings with a phone or tablet suffix. The result is computed on the
	 * first call and cached, so the suffix reflects the screen seen at that moment.
	 */
	public static synchronized String getCEWE_VERSION_NAME()
	{
		if (CEWE_VERSION_NAME == null) {
			CEWE_VERSION_NAME = "5.2.1" + "-"
					+ "20210421" + "-"
					+ "a69e7"
					+ "-" + (UIProperties.IsScreenSmarphone() ? "phone" : "tablet");
		}

		return CEWE_VERSION_NAME;
	}

	/**
	 * @return Gibt die millisecs aus, nach denen kontinuierlich ein Autosave durchgeführt wird
	 */
	public static int getTimeForAutoSave()
	{
		// 5 * 60 * 1000 = 300000 milliseconds.
		return 5 * 60 * 1000; // 5 minutes
	}
}
