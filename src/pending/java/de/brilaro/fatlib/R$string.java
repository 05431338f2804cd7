package de.brilaro.fatlib;

/**
 * aapt resource ids for the album name strings. The values must match the generated resource
 * table. DTOIterator uses them to translate well-known folder names.
 */
public final class R$string {
	// aapt resource identifier type: string
	public static final int album_albums = 2131951704;
	// aapt resource identifier type: string
	public static final int album_concepts = 2131951705;
	// aapt resource identifier type: string
	public static final int album_faces = 2131951706;
	// aapt resource identifier type: string
	public static final int album_folders = 2131951707;
	// aapt resource identifier type: string
	public static final int album_geo = 2131951708;
	// aapt resource identifier type: string
	public static final int album_sharedwithme = 2131951709;
	// aapt resource identifier type: string
	public static final int album_tags = 2131951710;
	// aapt resource identifier type: string
	public static final int album_timeline = 2131951711;
}
