package std.datasource;

/**
 * Anything the DS operations accept as a source: a transaction, a data source, a pool, or a
 * delegate of one of them.
 */
public interface DSHandle {
}
