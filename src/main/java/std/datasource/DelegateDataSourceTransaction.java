package std.datasource;

/**
 * A handle that stands for a transaction.
 */
public interface DelegateDataSourceTransaction extends DSHandleLocal {
	DataSourceTransaction getDataSourceTransaction ();
}
