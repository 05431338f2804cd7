package de.brilaro.cewe.resources;

/**
 * The resource database shipped with this version of the app (src/main/assets/cwresources.zip,
 * built by tools/resourcesdb/MakeResourcesDb.java, which prints these values).
 */
public final class Version {

	private Version() {
	}

	public static String getZipFilename() {
		return "cwresources.zip";
	}

	public static String getDatabaseFilename() {
		return "cwresources.mv.db";
	}

	public static String getDatabaseMD5() {
		return "cbaddae28b8289849430ce633e12c3df";
	}

	public static long getDatabaseSize() {
		return 16384;
	}

	public static long getDatabaseCompressedSize() {
		return 13418;
	}
}
