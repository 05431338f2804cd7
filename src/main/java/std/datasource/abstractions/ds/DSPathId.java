package std.datasource.abstractions.ds;

/**
 * Marks a data source whose ids follow its paths.
 */
public interface DSPathId {
}
