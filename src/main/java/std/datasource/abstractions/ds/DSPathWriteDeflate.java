package std.datasource.abstractions.ds;

/**
 * Marks a data source that compresses what is written by path.
 */
public interface DSPathWriteDeflate {
}
