/*
 * Keeps one shared instance for each query master class, created on first request by reflection
 * through its no-argument constructor.
 */
package std.datasource.cts.queries;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

import std.Panic;
import std.datasource.cts.QueryMaster;

/**
 * The registry of query masters: one instance per kind, created on first use.
 */
public final class Queries {

	private static final ConcurrentHashMap<Class<?>, QueryMaster> sMasters = new ConcurrentHashMap<>();

	private Queries () {
	}

	public static <M extends QueryMaster> M getMaster (Class<M> kind) {
		return kind.cast(sMasters.computeIfAbsent(kind, k -> {
			try {
				Constructor<?> constructor = k.getDeclaredConstructor();
				// Needed because the query kinds declare package-private constructors. A missing
				// constructor becomes a Panic thrown out of getMaster.
				constructor.setAccessible(true);
				return (QueryMaster) constructor.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new Panic(e);
			}
		}));
	}
}
