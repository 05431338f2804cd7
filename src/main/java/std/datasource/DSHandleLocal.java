package std.datasource;

/**
 * A handle of one single data source (a data source or one of its transactions); paths can only
 * be resolved against such a handle.
 */
public interface DSHandleLocal extends DSHandle {
}
