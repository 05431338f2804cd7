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
		return "14c242ee6d5282c90fb2bd015bd84930";
	}

	public static long getDatabaseSize() {
		return 20480;
	}

	public static long getDatabaseCompressedSize() {
		return 14638;
	}
}
