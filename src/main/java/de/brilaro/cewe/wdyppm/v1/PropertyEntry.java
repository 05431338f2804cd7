package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.property.Property;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * One value of a properties object as it is stored in a project document: the property's name
 * and its value as text. Used by {@link ImageEffect} and {@link DataBorder}.
 */
@Root(name = "value")
class PropertyEntry implements java.io.Serializable {

	@Attribute
	String name;

	@Attribute
	String value;

	/**
	 * The set values of the object, one entry each.
	 */
	static List<PropertyEntry> write(Class<?> type, Object obj) {
		List<PropertyEntry> ret = new ArrayList<>();
		for (Method m : type.getMethods()) {
			if (m.getParameterTypes().length != 0 || m.getReturnType() != Property.class) {
				continue;
			}
			try {
				Object v = ((Property<?>) m.invoke(obj)).get();
				if (v != null) {
					PropertyEntry e = new PropertyEntry();
					e.name = m.getName();
					e.value = v instanceof Enum ? ((Enum<?>) v).name() : String.valueOf(v);
					ret.add(e);
				}
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return ret;
	}

	/**
	 * Sets the stored values into the object; names it does not have are skipped.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void read(Class<?> type, Object obj, List<PropertyEntry> entries) {
		if (entries == null) {
			return;
		}
		for (PropertyEntry e : entries) {
			Method m;
			try {
				m = type.getMethod(e.name);
			} catch (NoSuchMethodException ex) {
				continue;
			}
			Type t = m.getGenericReturnType();
			Class<?> vt = String.class;
			if (t instanceof ParameterizedType) {
				Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
				if (a instanceof Class) {
					vt = (Class<?>) a;
				}
			}
			Object v;
			if (vt == Float.class) {
				v = Float.valueOf(e.value);
			} else if (vt == Integer.class) {
				v = Integer.valueOf(e.value);
			} else if (vt == Boolean.class) {
				v = Boolean.valueOf(e.value);
			} else if (vt == Double.class) {
				v = Double.valueOf(e.value);
			} else if (vt == Long.class) {
				v = Long.valueOf(e.value);
			} else if (vt.isEnum()) {
				v = Enum.valueOf((Class) vt, e.value);
			} else {
				v = e.value;
			}
			try {
				((Property<Object>) m.invoke(obj)).set(v);
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}
}
