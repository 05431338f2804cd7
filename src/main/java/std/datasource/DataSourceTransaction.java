package std.datasource;

import std.Result;

/**
 * One transaction of a data source. All access goes through the abstractions (the DS* interfaces)
 * the transaction offers.
 */
public interface DataSourceTransaction extends DSHandleLocal {
	/**
	 * The implementation of the given abstraction, or AbstractionNotAvailable.
	 */
	<T> Result<T, DSErr> getAbstraction (Class<T> abstraction);
}
