package std.datasource.implementations.flt;

import java.io.File;
import java.util.List;

import std.datasource.abstractions.dao.Path;

/**
 * Base of the file lock and transaction managers: finds the one transaction root a path lies in.
 */
public abstract class FLTManager {

	protected final Path mPath;
	protected final File mRoot;

	protected FLTManager (Path path, List<Path> roots) throws RootNotUniqueException {
		mPath = path;
		mRoot = findRoot(path, roots);
	}

	/**
	 * The only root that contains the path; none or several is an error.
	 */
	static File findRoot (Path path, List<Path> roots) throws RootNotUniqueException {
		Path found = null;
		for (Path root : roots) {
			if (path.startsWith(root)) {
				if (found != null) throw new RootNotUniqueException("the path " + path + " lies in the roots " + found + " and " + root);
				found = root;
			}
		}
		if (found == null) throw new RootNotUniqueException("the path " + path + " lies in no transaction root");
		return new File(found.join(File.separator));
	}

	public static class RootNotUniqueException extends Exception {
		public RootNotUniqueException (String message) {
			super(message);
		}
	}
}
