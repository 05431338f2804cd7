package std.datasource.abstractions.ds;

/**
 * Marks a data source whose blobs live remote; reads of it go through the pool's cache.
 */
public interface DSRemote {
}
