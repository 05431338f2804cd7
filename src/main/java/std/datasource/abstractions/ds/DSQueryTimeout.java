package std.datasource.abstractions.ds;

/**
 * Marks a data source whose queries give up after a timeout.
 */
public interface DSQueryTimeout {
}
