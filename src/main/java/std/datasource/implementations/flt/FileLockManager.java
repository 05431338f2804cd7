package std.datasource.implementations.flt;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Locks the transaction root of a path against other processes with a lock file in the root.
 * Threads of this process serialize on getRootLockDir(), the one object per root.
 */
public class FileLockManager extends FLTManager {

	static final String LOCK_FILE = ".lock";

	private static final ConcurrentHashMap<String, File> sRootObjects = new ConcurrentHashMap<>();

	private RandomAccessFile mLockFile;
	private FileLock mLock;

	public FileLockManager (Path path, List<Path> roots) throws RootNotUniqueException {
		super(path, roots);
	}

	/**
	 * The same object for every manager of the same root.
	 */
	public File getRootLockDir () {
		return sRootObjects.computeIfAbsent(mRoot.getAbsolutePath(), k -> mRoot);
	}

	/**
	 * Takes the lock file's lock; waits while another process holds it.
	 */
	public Result<None, DSErr> lockRootDir () {
		try {
			if (!mRoot.isDirectory() && !mRoot.mkdirs()) {
				return Result.err(new DSErr(DSErr.DSErrType.PermissionDenied, "cannot create the transaction root " + mRoot));
			}
			mLockFile = new RandomAccessFile(new File(mRoot, LOCK_FILE), "rw");
			FileChannel channel = mLockFile.getChannel();
			mLock = channel.lock();
			return Result.none();
		} catch (IOException e) {
			closeQuietly();
			return Result.err(new DSErr(DSErr.DSErrType.ResourceLocked, "cannot lock " + mRoot, e));
		}
	}

	public void releaseRootDir () throws IOException {
		try {
			if (mLock != null) mLock.release();
		} finally {
			mLock = null;
			if (mLockFile != null) mLockFile.close();
			mLockFile = null;
		}
	}

	private void closeQuietly () {
		try {
			releaseRootDir();
		} catch (IOException ignored) {
			// the lock was never taken
		}
	}
}
