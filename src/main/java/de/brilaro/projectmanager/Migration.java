/*
 * Wraps a project processor with a numeric version built from date and time fields, so migrations
 * can be sorted and run in order. apply reads the stored project version and runs the delegate
 * only when that version is below this one, then stores this version, so running the migration
 * again does nothing. Ordering, equality and hashing use only the version.
 */
package de.brilaro.projectmanager;

import de.brilaro.core.json.JSONObject;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;

public final class Migration implements ProjectProcessor<None>, Comparable<Migration> {
	private final String mComment;
	private final long mVersion;
	private final ProjectProcessor<?> mDelegate;

	private Migration(ProjectProcessor<?> delegate, long version, String comment) {
		mComment = comment;
		mVersion = version;
		mDelegate = delegate;
	}

	public static Migration create(ProjectProcessor<?> delegate, int year, int month, int day, int hour, int minute, String comment) {
		// Seconds are fixed to 0.
		return new Migration(delegate, toFixedLong(year, month, day, hour, minute, 0), comment);
	}

	/**
	 * Concatenates the year with two-digit month, day, hour, minute and second as decimal digits;
	 * e.g. year 7, month 3, day 5, hour 9, minute 4, second 0 gives 70305090400. With a four-digit
	 * year and a two-digit second the result has 14 digits, which fits in a long.
	 */
	public static long toFixedLong(int year, int month, int day, int hour, int minute, int second) {
		StringBuilder b = new StringBuilder();
		if (year < 0 || year > 9999) {
			throw new IllegalArgumentException("misformed year " + year);
		}
		if (month < 1 || month > 12) {
			throw new IllegalArgumentException("misformed month " + month);
		}

		if (day < 1 || day > 31) {
			throw new IllegalArgumentException("misformed day " + day);
		}

		if (hour < 0 || hour > 23) {
			throw new IllegalArgumentException("misformed hours " + hour);
		}

		if (minute < 0 || minute > 59) {
			throw new IllegalArgumentException("misformed minutes " + minute);
		}

		b.append(year);
		if (month < 10) {
			b.append(0).append(month);
		} else {
			b.append(month);
		}

		if (day < 10) {
			b.append(0).append(day);
		} else {
			b.append(day);
		}

		if (hour < 10) {
			b.append(0).append(hour);
		} else {
			b.append(hour);
		}

		if (minute < 10) {
			b.append(0).append(minute);
		} else {
			b.append(minute);
		}

		if (second < 10) {
			b.append(0).append(second);
		} else {
			b.append(second);
		}

		return Long.parseLong(b.toString());
	}

	@Override
	public Result<None, DSErr> apply(DataSourceTransaction t) {
		// assume a transaction is in place to read the current project version
		return Scrapers.readProjectVersion(t).ifOk(v -> {
			if (v < mVersion) { // only apply if the transaction is actually below
				// The version is written only after the delegate succeeds, on the same
				// transaction, so a failing delegate leaves the stored version unchanged.
				return mDelegate.apply(t).ifOk(aVoid -> {
					return Scrapers.writeProjectVersion(t, mVersion);
				});
			}
			// checking here is redundant but if the caller cannot check, we may help at least
			return Result.none();
		});
	}

	@Override
	public JSONObject describe() {
		JSONObject j = new JSONObject();
		j.put("type", "migration");
		j.put("comment", mComment);
		j.put("version", mVersion);
		j.put("desc", mDelegate.describe());
		j.put("procType", mDelegate.getClass().getName());
		return j;
	}

	public long getVersion() {
		return mVersion;
	}

	@Override
	public int compareTo(Migration migration) {
		return mVersion < migration.mVersion ? -1 : mVersion == migration.mVersion ? 0 : 1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Migration migration = (Migration) o;

		// Two migrations with the same version are equal even with different delegates or
		// comments, matching compareTo.
		return mVersion == migration.mVersion;
	}

	@Override
	public int hashCode() {
		return (int) (mVersion ^ (mVersion >>> 32));
	}
}
