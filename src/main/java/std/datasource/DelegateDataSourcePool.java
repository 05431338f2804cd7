package std.datasource;

/**
 * A handle that stands for a pool of data sources.
 */
public interface DelegateDataSourcePool extends DSHandle {
	DataSourcePool getDataSourcePool ();
}
