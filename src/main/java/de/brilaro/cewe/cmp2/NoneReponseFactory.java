package de.brilaro.cewe.cmp2;

import std.None;

/**
 * For calls whose answer carries no object: any body gives None.
 */
public final class NoneReponseFactory {

	private NoneReponseFactory() {
	}

	public static CMPResponseFactory<None> factory() {
		return json -> None.NIL;
	}
}
