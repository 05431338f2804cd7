package std.datasource;

import std.Function;
import std.Result;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.Capabilities;

/**
 * A source of entries (blobs and directories), e.g. the local file system or a cloud service.
 * Every access runs inside a transaction.
 */
public interface DataSource extends DSHandleLocal {

	String getId ();

	/**
	 * Runs the closure in a transaction of the given isolation level and returns its result.
	 */
	<T> Result<T, DSErr> execute (IsolationLevel isolationLevel, Function<Result<T, DSErr>, DataSourceTransaction> closure);

	/**
	 * What the data source offers, as its transactions' DSQuery tells; without one, nothing.
	 */
	default Capabilities getCapabilities () {
		return execute(IsolationLevel.Default, t -> t.getAbstraction(DSQuery.class).flatMap(DSQuery::getCapabilities))
			.getOrDefault(Capabilities.CapabilitiesBuilder.declare().create());
	}

	enum IsolationLevel {
		/** no isolation: every operation acts at once */
		None,
		/** what the data source does by default */
		Default,
		/** operations of concurrent transactions do not interleave */
		Serializable,
		/** the strongest level the data source offers */
		Best
	}
}
