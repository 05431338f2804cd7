package std.datasource;

import java.io.File;

import std.Result;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathSubSet;
import std.datasource.implementations.VFSUnix;

/**
 * The data sources of the device's file system: the whole file system ("local-fs"), the cache
 * (a folder in the process' temp folder, which Android points at the app's cache folder) and sub
 * trees of it.
 */
public final class VFS {

	public static final String ID_LOCAL_FS = "local-fs";
	public static final String ID_CACHE = "cache";

	private static volatile VFSUnix sDefault;
	private static volatile DataSource sCache;

	private VFS () {
	}

	public static DataSource getDefault () {
		if (sDefault == null) {
			synchronized (VFS.class) {
				if (sDefault == null) sDefault = new VFSUnix(ID_LOCAL_FS);
			}
		}
		return sDefault;
	}

	public static DataSource getCache () {
		if (sCache == null) {
			synchronized (VFS.class) {
				if (sCache == null) {
					File dir = new File(System.getProperty("java.io.tmpdir"), "vfs-cache");
					sCache = subDataSource(ID_CACHE, dir).get();
				}
			}
		}
		return sCache;
	}

	/**
	 * The folder (created if missing; one that another process made meanwhile counts) as a data source of the given id, its paths relative to the
	 * folder.
	 */
	public static Result<DataSource, DSErr> subDataSource (String id, File folder) {
		if (!folder.mkdirs() && !folder.isDirectory()) {
			return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot create " + folder));
		}
		return DS.executeTransaction(getDefault(), DataSource.IsolationLevel.None,
			t -> t.getAbstraction(DSPathSubSet.class).flatMap(s -> s.subset(id, Path.fromFile(folder))));
	}
}
