package std.datasource.implementations;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DS;
import std.datasource.VFS;
import std.datasource.abstractions.dao.Path;

/**
 * Tells whether a cached state is stale: the validation code describes the state's sources; it
 * is stored at the path in the VFS cache when the state is rebuilt.
 */
public class CacheValidationToken {

	private Path mPath;
	private String mValidationCode = "";
	private boolean mForceUpdate;

	public void setPath (Path path) {
		mPath = path;
	}

	public void setValidationCode (String validationCode) {
		mValidationCode = validationCode;
	}

	public void setForceUpdate (boolean forceUpdate) {
		mForceUpdate = forceUpdate;
	}

	/**
	 * True when forced, or when the stored code is missing or differs.
	 */
	public boolean needsUpdate () {
		if (mForceUpdate) return true;
		Result<String, DSErr> stored = DS.readUTF8(VFS.getCache(), mPath);
		return stored.hasErr() || !stored.get().equals(mValidationCode);
	}

	/**
	 * Stores the validation code: the state is now up to date.
	 */
	public Result<None, DSErr> updateCache () {
		return DS.writeUTF8(VFS.getCache(), mPath, mValidationCode);
	}
}
