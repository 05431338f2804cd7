package std.datasource;

/**
 * The facade of all data source operations: list, read, write, copy, delete, get, query ... on
 * transactions, data sources and pools.
 */
public final class DS extends DSStatic11Text {
	private DS () {
	}
}
