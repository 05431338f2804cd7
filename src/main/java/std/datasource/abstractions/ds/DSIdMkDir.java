package std.datasource.abstractions.ds;

/**
 * Marks a data source whose transactions create directories by id.
 */
public interface DSIdMkDir {
}
