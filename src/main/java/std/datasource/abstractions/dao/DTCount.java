package std.datasource.abstractions.dao;

/**
 * The number of elements the entry stands for.
 */
public class DTCount extends ImmutableDataTransfer<Long> {

	public DTCount (Long value) {
		super(value);
	}

	@Override
	public DTCount setValue (Long value) {
		return new DTCount(value);
	}
}
