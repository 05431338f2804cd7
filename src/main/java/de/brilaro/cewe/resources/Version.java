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
		return "c8dcef1187cecf2668929d5c2bc67fb7";
	}

	public static long getDatabaseSize() {
		return 20480;
	}

	public static long getDatabaseCompressedSize() {
		return 14951;
	}
}
