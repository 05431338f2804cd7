// Stands in for a file system of the maker's Go VFS library bindings (de.brilaro.cewe.vfs), which
// FileSystemDataSource wraps; the library's file systems (network shares, devices) are not here.
package de.brilaro.cewe.vfs;

public interface FileSystem {
}
