package de.brilaro.cewe.wdyppm.v1;

/**
 * Ids of areas that products place under a fixed name.
 */
public final class UID {

	/**
	 * The user's area inside a postcard's stamp.
	 */
	public static final String STAMP_USERAREA = "stamp_userarea";

	/**
	 * The address text on a postcard's address side.
	 */
	public static final String ARTWORK_ADDRESS = "artwork_address";

	/**
	 * The text on a photobook's spine.
	 */
	public static final String SPINE_TEXT = "spine_text";

	private UID() {
	}
}
