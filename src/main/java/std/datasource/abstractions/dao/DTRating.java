package std.datasource.abstractions.dao;

/**
 * A score; a higher rating ranks first.
 */
public class DTRating extends ImmutableDataTransfer<Long> {

	public DTRating (Long value) {
		super(value);
	}

	@Override
	public DTRating setValue (Long value) {
		return new DTRating(value);
	}
}
