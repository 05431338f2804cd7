package std.datasource.abstractions.dao;

/**
 * One typed value of a DTO, addressed by its class.
 */
public interface Field<V> {
	V getValue();
}
