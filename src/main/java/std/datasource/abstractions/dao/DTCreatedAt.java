package std.datasource.abstractions.dao;

/**
 * Time of creation, in milliseconds since the epoch.
 */
public class DTCreatedAt extends ImmutableDataTransfer<Long> {

	public DTCreatedAt (Long value) {
		super(value);
	}

	@Override
	public DTCreatedAt setValue (Long value) {
		return new DTCreatedAt(value);
	}
}
