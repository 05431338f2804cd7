// Stands in for a directory entry of the maker's Go VFS library bindings (de.brilaro.cewe.vfs):
// its name, whether it is a directory, and the attributes the file system keeps for it.
package de.brilaro.cewe.vfs;

import de.brilaro.cewe.std.Box;

public interface Entry {
	String name();

	boolean isDir();

	/**
	 * The file system's own attributes of the entry (a boxed string map), null if it has none.
	 */
	Box sys();
}
