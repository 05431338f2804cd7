/*
 * Stores each project field as a small UTF-8 text entry named by its key below META, inside the
 * caller's transaction. Writers turn the value into text with String.valueOf. Readers trim the
 * text and parse it into the typed result, returning a DSErr instead of throwing when parsing
 * fails. A field must be read with the reader that matches the writer used for its key.
 */
package de.brilaro.projectmanager;

import de.brilaro.projectmanager.meta.DTProjectStatus;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

/**
 * The project's own description, kept as small text entries below "meta" in its data: version,
 * name, type, status, creation and last modification time. The workspace index reads them.
 */
public final class Scrapers {

	/**
	 * Parent folder of every entry; each key becomes a child path of it.
	 */
	static final Path META = Path.create("meta");

	private Scrapers() {
	}

	private static Result<None, DSErr> write(DataSourceTransaction t, String key, Object value) {
		// The folder is made before the value is written under it, and the write is chained on
		// that result.
		return DS.mkdirs(t, META).ifOk(n -> DS.writeUTF8(t, Path.createChild(META, key), String.valueOf(value)));
	}

	private static Result<String, DSErr> read(DataSourceTransaction t, String key) {
		// Trimming drops surrounding whitespace such as a trailing newline, so "42\n" parses as
		// 42.
		return DS.readText(t, Path.createChild(META, key), "UTF-8").map(String::trim);
	}

	private static Result<Long, DSErr> readLong(DataSourceTransaction t, String key) {
		return read(t, key).ifOk(s -> {
			try {
				return Result.ok(Long.parseLong(s));
			} catch (NumberFormatException e) {
				// Non-numeric text such as "abc" comes back as an error result instead of an
				// exception.
				return Result.err(DSErr.auto(e));
			}
		});
	}

	/**
	 * The model version the project's data is written in; an error if it was never set.
	 */
	public static Result<Long, DSErr> readProjectVersion(DataSourceTransaction t) {
		return readLong(t, "version");
	}

	public static Result<None, DSErr> writeProjectVersion(DataSourceTransaction t, long version) {
		return write(t, "version", version);
	}

	public static Result<String, DSErr> readProjectName(DataSourceTransaction t) {
		return read(t, "name");
	}

	public static Result<None, DSErr> writeProjectName(DataSourceTransaction t, String name) {
		return write(t, "name", name);
	}

	public static Result<String, DSErr> readProjectType(DataSourceTransaction t) {
		return read(t, "type");
	}

	public static Result<None, DSErr> writeProjectType(DataSourceTransaction t, String type) {
		return write(t, "type", type);
	}

	public static Result<DTProjectStatus.ProjectStatus, DSErr> readProjectStatus(DataSourceTransaction t) {
		return read(t, "status").ifOk(s -> {
			try {
				// valueOf matches the constant name exactly, so "Hidden" parses but "hidden" gives
				// an error.
				return Result.ok(DTProjectStatus.ProjectStatus.valueOf(s));
			} catch (IllegalArgumentException e) {
				return Result.err(DSErr.auto(e));
			}
		});
	}

	public static Result<None, DSErr> writeProjectStatus(DataSourceTransaction t, DTProjectStatus.ProjectStatus status) {
		// The constant name is written so that readProjectStatus can parse it back with valueOf.
		return write(t, "status", status.name());
	}

	public static Result<Long, DSErr> readProjectCreatedAt(DataSourceTransaction t) {
		return readLong(t, "createdAt");
	}

	public static Result<None, DSErr> writeProjectCreatedAt(DataSourceTransaction t, long millis) {
		// Milliseconds are stored as decimal text, for example 1000 becomes "1000".
		return write(t, "createdAt", millis);
	}

	public static Result<Long, DSErr> readProjectLastMod(DataSourceTransaction t) {
		return readLong(t, "lastMod");
	}

	public static Result<None, DSErr> writeProjectLastMod(DataSourceTransaction t, long millis) {
		return write(t, "lastMod", millis);
	}
}
