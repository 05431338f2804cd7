package de.brilaro.cewe.applib.core;

/**
 * Gives the app's {@link IAppLibSpecifics}: the class de.brilaro.cewe.AppSpecifics that each app
 * build brings, created once on first use.
 */
public class AppLibSpecificsFactory {

	static final String SPECIFICS_CLASS = "de.brilaro.cewe.AppSpecifics";

	private static IAppLibSpecifics sSpecifics;

	public static synchronized IAppLibSpecifics getAppSpecifics() {
		if (sSpecifics == null) {
			try {
				sSpecifics = (IAppLibSpecifics) Class.forName(SPECIFICS_CLASS).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("the app has no " + SPECIFICS_CLASS, e);
			}
		}
		return sSpecifics;
	}
}
