package de.brilaro.cewe.applib.core;

/**
 * The app library's build switches; this build is the CEWE photo world app.
 */
public final class GlobalConfig {

	/** Whether this is a WDY-action build (its postcards carry the "powered by" separator). */
	public static final boolean WDY_ACTION = false;

	/** Whether a postcard's address is accepted without the online address check. */
	public static final boolean DISABLE_POSTCARD_ONLINE_ADDRESS_CHECK = false;

	private GlobalConfig() {
	}
}
