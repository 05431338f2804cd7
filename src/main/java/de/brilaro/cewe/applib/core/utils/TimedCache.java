package de.brilaro.cewe.applib.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.Result;

/**
 * Caches fetched values for a while. A value is reused while it is younger than the token's
 * expiry and was fetched under the same authentication. Keys starting with "persistent:" are also
 * kept on disk (in the temp directory, which Android points at the app's cache), so they outlive
 * the process if the value is serializable.
 */
public class TimedCache {
	private static final String PERSISTENT = "persistent:";

	public static class Token {
		public final String key;
		public String authentication;
		public long expiresInMillis;

		public Token(String key, String authentication, long expiresInMillis) {
			this.key = key;
			this.authentication = authentication;
			this.expiresInMillis = expiresInMillis;
		}
	}

	private static class Entry implements Serializable {
		final String authentication;
		final long fetchedAt;
		final Object value;

		Entry(String authentication, long fetchedAt, Object value) {
			this.authentication = authentication;
			this.fetchedAt = fetchedAt;
			this.value = value;
		}
	}

	private static final Map<String, Entry> sEntries = new HashMap<>();

	/**
	 * The cached value of the token, else the fetched one, which is then cached.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T loadOrFetch(Token token, Callable<T> fetcher) throws InterruptedException, ExecutionException {
		Entry entry = load(token);
		if (entry != null) {
			return (T) entry.value;
		}
		T value = fetch(fetcher);
		store(token, value);
		return value;
	}

	/**
	 * Like loadOrFetch, but only a successful result is cached.
	 */
	@SuppressWarnings("unchecked")
	public static <V, E> Result<V, E> loadOrFetchResult(Token token, Callable<Result<V, E>> fetcher) throws InterruptedException, ExecutionException {
		Entry entry = load(token);
		if (entry != null) {
			return Result.ok((V) entry.value);
		}
		Result<V, E> res = fetch(fetcher);
		if (res.isOk()) {
			store(token, res.get());
		}
		return res;
	}

	private static <T> T fetch(Callable<T> fetcher) throws InterruptedException, ExecutionException {
		try {
			return fetcher.call();
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			throw new ExecutionException(e);
		}
	}

	private static synchronized Entry load(Token token) {
		Entry entry = sEntries.get(token.key);
		if (entry == null && token.key.startsWith(PERSISTENT)) {
			entry = readFile(token.key);
		}
		if (entry == null || !entry.authentication.equals(token.authentication)
				|| System.currentTimeMillis() - entry.fetchedAt > token.expiresInMillis) {
			return null;
		}
		sEntries.put(token.key, entry);
		return entry;
	}

	private static synchronized void store(Token token, Object value) {
		Entry entry = new Entry(token.authentication, System.currentTimeMillis(), value);
		sEntries.put(token.key, entry);
		if (token.key.startsWith(PERSISTENT) && value instanceof Serializable) {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(token.key)))) {
				out.writeObject(entry);
			} catch (IOException e) {
				LoggerFactory.getLogger(TimedCache.class).warn("cannot persist {}", token.key, e);
			}
		}
	}

	private static Entry readFile(String key) {
		File f = file(key);
		if (!f.exists()) return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			return (Entry) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			return null;
		}
	}

	private static File file(String key) {
		File dir = new File(System.getProperty("java.io.tmpdir"), "TimedCache");
		dir.mkdirs();
		return new File(dir, Integer.toHexString(key.hashCode()) + "_" + key.substring(PERSISTENT.length()).replaceAll("[^A-Za-z0-9._-]", "_"));
	}
}
