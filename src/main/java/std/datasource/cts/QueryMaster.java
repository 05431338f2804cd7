package std.datasource.cts;

import std.datasource.abstractions.ds.DSQuery;

/**
 * One kind of query: knows the shape of its filter and sorting and tells whether a query has it.
 * There is one master per kind (Queries.getMaster).
 */
public interface QueryMaster {
	boolean accepts (DSQuery.Query query);
}
