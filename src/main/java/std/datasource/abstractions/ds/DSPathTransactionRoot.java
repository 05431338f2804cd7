package std.datasource.abstractions.ds;

/**
 * Marks a data source whose path operations run below a transaction root.
 */
public interface DSPathTransactionRoot {
}
