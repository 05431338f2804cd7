package std.datasource.abstractions.ds;

/**
 * Marks a data source whose transactions create entries with ids of their own.
 */
public interface DSIdCreate {
}
