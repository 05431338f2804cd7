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
		return "53a7ce30de992f56b2f0a0cb316839f8";
	}

	public static long getDatabaseSize() {
		return 16384;
	}

	public static long getDatabaseCompressedSize() {
		return 13421;
	}
}
