package de.brilaro.cewe.wdyppm.v1.border;

import java.util.HashMap;
import java.util.Map;

import de.brilaro.property.Properties;

/**
 * Knows the kinds of borders: each registered kind offers its settings as a nested interface
 * extending {@link BorderSettings}, known by the interface's simple name.
 */
public final class BorderFactory {

	private static final Map<String, Class<? extends BorderSettings>> sTypes = new HashMap<>();

	private BorderFactory() {
	}

	@SuppressWarnings("unchecked")
	public static synchronized void register(Class<?> border) {
		for (Class<?> c : border.getDeclaredClasses()) {
			if (c.isInterface() && BorderSettings.class.isAssignableFrom(c)) {
				sTypes.put(c.getSimpleName(), (Class<? extends BorderSettings>) c);
			}
		}
	}

	/**
	 * The name the settings' kind is stored under.
	 */
	public static synchronized String getTypeName(BorderSettings settings) {
		for (Map.Entry<String, Class<? extends BorderSettings>> e : sTypes.entrySet()) {
			if (e.getValue().isInstance(settings)) {
				return e.getKey();
			}
		}
		throw new IllegalArgumentException("unregistered border " + settings);
	}

	/**
	 * Creates empty settings of the kind stored under the given name.
	 */
	public static synchronized BorderSettings create(String typeName) {
		Class<? extends BorderSettings> c = sTypes.get(typeName);
		if (c == null) {
			throw new IllegalArgumentException("unknown border " + typeName);
		}
		return Properties.create(c);
	}
}
