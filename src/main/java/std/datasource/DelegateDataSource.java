package std.datasource;

/**
 * A handle that stands for a data source.
 */
public interface DelegateDataSource extends DSHandleLocal {
	DataSource getDataSource ();
}
