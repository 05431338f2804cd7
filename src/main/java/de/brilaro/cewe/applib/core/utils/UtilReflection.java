/*
 * Reports whether any public method of a class, inherited ones included, has the given name and
 * exactly these parameter types; null params means none.
 */
package de.brilaro.cewe.applib.core.utils;

import java.lang.reflect.Method;
import java.util.Arrays;

public class UtilReflection {
	public static boolean hasMethodDefined(Class<?> c, String methodName, Class<?>... params) {
		if (params == null) {
			params = new Class<?>[0];
		}

		for (Method m : c.getMethods()) {
			if (m.getName().equals(methodName)) {

				if (Arrays.equals(m.getParameterTypes(), params)) {
					return true;
				}
			}
		}

		return false;
	}

}
