package de.brilaro.google;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * What the Google API clients share: the JSON mapping of their data (also used for the state
 * files kept beside them).
 */
public final class GoogleClient {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private GoogleClient() {
	}

	public static Gson gson() {
		return GSON;
	}
}
