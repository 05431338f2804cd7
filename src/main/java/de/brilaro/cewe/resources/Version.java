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
		return "e49fc41cd47008b00902f8e84851eefc";
	}

	public static long getDatabaseSize() {
		return 16384;
	}

	public static long getDatabaseCompressedSize() {
		return 12535;
	}
}
