package de.brilaro.property;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Creates and copies properties objects: instances of interfaces whose methods without
 * parameters return a {@link Property} or a {@link PropertyList}. Each such method returns the
 * same holder on every call; two objects are equal when they have the same interfaces and equal
 * values.
 */
public final class Properties {

	private Properties() {
	}

	/**
	 * Creates an empty properties object implementing the given interface.
	 */
	public static <T> T create(Class<T> type) {
		return type.cast(create(new Class<?>[]{type}));
	}

	private static Object create(Class<?>[] interfaces) {
		return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, new Handler(interfaces));
	}

	/**
	 * Tells whether the object was made by {@link #create(Class)}.
	 */
	public static boolean isProperties(Object o) {
		return o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof Handler;
	}

	/**
	 * Copies a properties object: nested properties objects and lists are copied, all other values
	 * are shared. Null gives null.
	 */
	public static <T> T mixedCopy(T src) {
		if (src == null) {
			return null;
		}
		if (!isProperties(src)) {
			throw new IllegalArgumentException("not a properties object: " + src.getClass());
		}
		Handler from = (Handler) Proxy.getInvocationHandler(src);
		Object copy = create(from.mInterfaces);
		Handler to = (Handler) Proxy.getInvocationHandler(copy);
		synchronized (from) {
			for (Map.Entry<String, Object> e : from.mValues.entrySet()) {
				Object v = e.getValue();
				if (v instanceof ValueList) {
					ValueList<Object> l = new ValueList<>();
					for (Object o : (ValueList<?>) v) {
						l.add(copyValue(o));
					}
					to.mValues.put(e.getKey(), l);
				} else {
					to.mValues.put(e.getKey(), new Value<>(copyValue(((Value<?>) v).mValue)));
				}
			}
		}
		@SuppressWarnings("unchecked")
		T t = (T) copy;
		return t;
	}

	/**
	 * Same as {@link #mixedCopy(Object)}.
	 */
	public static <T> T createCopy(T src) {
		return mixedCopy(src);
	}

	private static Object copyValue(Object v) {
		return isProperties(v) ? mixedCopy(v) : v;
	}

	private static final class Value<T> implements Property<T> {
		private volatile T mValue;

		Value(T value) {
			mValue = value;
		}

		@Override
		public T get() {
			return mValue;
		}

		@Override
		public void set(T value) {
			mValue = value;
		}

		@Override
		public boolean isEmpty() {
			return mValue == null;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Value && java.util.Objects.equals(mValue, ((Value<?>) o).mValue);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hashCode(mValue);
		}

		@Override
		public String toString() {
			return String.valueOf(mValue);
		}
	}

	private static final class ValueList<T> extends ArrayList<T> implements PropertyList<T> {
		ValueList() {
		}
	}

	private static final class Handler implements InvocationHandler {
		private final Class<?>[] mInterfaces;
		// sorted, so equal objects print and hash alike
		private final Map<String, Object> mValues = new TreeMap<>();

		Handler(Class<?>[] interfaces) {
			mInterfaces = interfaces;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.isDefault()) {
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
			String name = method.getName();
			int argc = args == null ? 0 : args.length;
			if (argc == 1 && name.equals("equals") && method.getParameterTypes()[0] == Object.class) {
				return equalTo(args[0]);
			}
			if (argc == 0 && name.equals("hashCode")) {
				synchronized (this) {
					return withoutEmpty(mValues).hashCode();
				}
			}
			if (argc == 0 && name.equals("toString")) {
				synchronized (this) {
					return mInterfaces[0].getSimpleName() + mValues;
				}
			}
			if (argc == 0 && Property.class.isAssignableFrom(method.getReturnType())) {
				synchronized (this) {
					return mValues.computeIfAbsent(name, k -> new Value<>(null));
				}
			}
			if (argc == 0 && (PropertyList.class == method.getReturnType() || Collection.class.isAssignableFrom(method.getReturnType()))) {
				synchronized (this) {
					return mValues.computeIfAbsent(name, k -> new ValueList<>());
				}
			}
			throw new UnsupportedOperationException(method.toString());
		}

		private boolean equalTo(Object other) {
			if (!isProperties(other)) {
				return false;
			}
			Handler h = (Handler) Proxy.getInvocationHandler(other);
			if (h == this) {
				return true;
			}
			if (!Arrays.equals(mInterfaces, h.mInterfaces)) {
				return false;
			}
			Map<String, Object> mine;
			synchronized (this) {
				mine = new TreeMap<>(mValues);
			}
			synchronized (h) {
				return withoutEmpty(mine).equals(withoutEmpty(h.mValues));
			}
		}

		// an untouched holder and an empty one mean the same
		private static Map<String, Object> withoutEmpty(Map<String, Object> values) {
			Map<String, Object> ret = new TreeMap<>();
			for (Map.Entry<String, Object> e : values.entrySet()) {
				Object v = e.getValue();
				boolean empty = v instanceof Value ? ((Value<?>) v).isEmpty() : ((ValueList<?>) v).isEmpty();
				if (!empty) {
					ret.put(e.getKey(), v);
				}
			}
			return ret;
		}
	}
}
