package de.brilaro.cewe.applib.core.utils;

import java.util.Map;
import java.util.TreeMap;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Id;
import std.datasource.implementations.DataSourceCache;

/**
 * We do not want to check accessibility or to update a internal data source object so many times per second.
 * But this class is just a burden in most cases: usually you just need the actual reason for the error, e.g.
 * to be able to display grayish boxes.
 */
public class DSStateChecker {
	/**
	 * This is the shared instance returned by get().
	 */
	static DSStateChecker globalInstance = new DSStateChecker();

	/**
	 * Entries are keyed by Id.hashCode() alone, so two ids with the same hash share one entry.
	 */
	protected final Map<Integer, Entry> entries = new TreeMap<>();
	/**
	 * 120 * 1000 ms is two minutes; older entries count as absent.
	 */
	protected long expirationPeriod = 120 * 1000;

	/**
	 * Returns the last error or tries to update the error condition or returns null if no error happened or
	 * everything is fine.
	 */
	public Throwable getOrUpdate(DataSourcePool pool, Id id) {
		int hashOfId = id.hashCode();
		long now = System.currentTimeMillis();
		synchronized (entries) {
			Entry entry = entries.get(hashOfId);
			if (entry != null && now - entry.lastAccessTime < expirationPeriod) {
				// A recent entry, success or error, ends the call early.
				return entry.errorOnLastAccess;
			}
		}

		// This runs outside the lock so a slow lookup does not block callers asking about other
		// ids.
		Result<DTO, DSErr> result = DataSourceCache.updateId(VFS.getCache(), pool, id);
		// we may use two threads, but dont care for using the same lock and consistency, in the worst case
		// we will update the same id twice
		synchronized (entries) {
			Entry entry = entries.get(hashOfId);
			if (entry == null) {
				entry = new Entry(id, hashOfId);
				entries.put(entry.hashOfId, entry);
			}

			// This stores the time taken before the update started, not when it finished.
			entry.lastAccessTime = now;
			Throwable foundErrorOnLastAccess;
			if (result.hasErr()) {
				foundErrorOnLastAccess = result.getErr().asException();
			} else {
				foundErrorOnLastAccess = null;
			}

			entry.errorOnLastAccess = foundErrorOnLastAccess;
			return foundErrorOnLastAccess;
		}
	}

	/**
	 * Returns the error if available or null. If there was noch update before, a null will be returned,
	 * althooug there may be or not any error now. The consumer may not see any chagnes since the last update.
	 * So usually you should just use {@link #getOrUpdate(DataSourcePool, Id)}
	 */
	public Throwable getError(Id id) {
		int hashOfId = id.hashCode();
		long now = System.currentTimeMillis();
		synchronized (entries) {
			Entry entry = entries.get(hashOfId);
			// This never triggers an update. An absent or expired entry reads as null.
			if (entry != null && now - entry.lastAccessTime < expirationPeriod) {
				return entry.errorOnLastAccess;
			}
		}
		return null;
	}

	public void setError(Id id, Throwable err) {
		int hashOfId = id.hashCode();
		synchronized (entries) {
			// Passing null drops the entry, so the next getOrUpdate performs a real check.
			if (err == null) {
				entries.remove(hashOfId);
			} else {
				Entry entry = entries.get(hashOfId);
				if (entry == null) {
					entry = new Entry(id, hashOfId);
					entries.put(entry.hashOfId, entry);
				}

				entry.lastAccessTime = System.currentTimeMillis();
				entry.errorOnLastAccess = err;
			}
		}
	}

	public void clear() {
		synchronized (entries) {
			entries.clear();
		}
	}

	public static DSStateChecker get() {
		return globalInstance;
	}

	protected static class Entry implements Comparable<Entry> {
		final Id id;
		final int hashOfId;
		long lastAccessTime;
		Throwable errorOnLastAccess;

		Entry(Id id, int hashOfId) {
			this.id = id;
			this.hashOfId = hashOfId;
		}

		void trackError(Throwable errorOnLastAccess) {
			this.errorOnLastAccess = errorOnLastAccess;
			this.lastAccessTime = System.currentTimeMillis();
		}

		@Override
		public int compareTo(Entry another) {
			return hashOfId - another.hashOfId;
		}
	}
}
