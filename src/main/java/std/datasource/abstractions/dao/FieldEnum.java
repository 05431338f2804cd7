package std.datasource.abstractions.dao;

/**
 * A field whose value is one constant of an enum.
 */
public interface FieldEnum<V> extends Field<V> {
}
