package std.datasource.abstractions.ds;

/**
 * Marks a data source whose paths are paths of the device's file system.
 */
public interface DSPathMirroredLocalFileSystem {
}
