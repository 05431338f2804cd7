package std.datasource.abstractions.dao;

/**
 * Base of the DT* fields: holds one value; setValue gives a new field instead of changing this one.
 */
public abstract class ImmutableDataTransfer<V> implements Field<V> {

	private final V mValue;

	protected ImmutableDataTransfer (V value) {
		mValue = value;
	}

	@Override
	public V getValue () {
		return mValue;
	}

	public abstract ImmutableDataTransfer<V> setValue (V value);

	@Override
	public boolean equals (Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Object other = ((ImmutableDataTransfer<?>) o).mValue;
		return mValue == null ? other == null : mValue.equals(other);
	}

	@Override
	public int hashCode () {
		return mValue == null ? 0 : mValue.hashCode();
	}

	@Override
	public String toString () {
		return getClass().getSimpleName() + "{" + mValue + "}";
	}
}
